/*
 * How a pre-roll preference string is split into stages and picked.
 */
package tv.soldefen.plex.preroll

enum class PrerollMode { SEQUENTIAL, RANDOM, STAGED }
