/*
 * Chooses whether pre-rolls play for every title or only unwatched ones.
 */
package tv.soldefen.plex.preroll

enum class PrerollAudience { ALL, UNWATCHED }
