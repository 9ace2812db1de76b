/*
 * One play-queue entry: source id, display label and clip kind.
 */
package tv.soldefen.plex.preroll

data class PlaybackClip(
    val sourceId: String,
    val label: String,
    val kind: ClipKind,
)
