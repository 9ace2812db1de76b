/*
 * Turns a watched choice into a mark call that carries the episode's rating key and a French
 * confirmation message.
 */
package tv.soldefen.ui.detail

import tv.soldefen.plex.model.Metadata

internal class EpisodeWatchedToggle(
    private val mark: (String, Boolean, String) -> Unit,
    private val item: Metadata,
) : (Boolean) -> Unit {
    override fun invoke(watched: Boolean) = mark(
        item.ratingKey,
        watched,
        if (watched) "Épisode marqué comme vu" else "Épisode marqué comme non vu",
    )
}
