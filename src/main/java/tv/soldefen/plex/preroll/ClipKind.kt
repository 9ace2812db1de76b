/*
 * Tags each queued clip as a pre-roll, trailer or feature.
 */
package tv.soldefen.plex.preroll

enum class ClipKind { PREROLL, TRAILER, FEATURE }
