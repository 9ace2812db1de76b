package tv.soldefen.ui.detail

import tv.soldefen.plex.model.Metadata

/**
 * Binds one episode to onEpisode, so the click takes no arguments.
 */
internal class EpisodeSelectAction(
    private val onEpisode: (Metadata) -> Unit,
    private val item: Metadata,
) : () -> Unit {
    override fun invoke() = select()

    private fun select() {
        onEpisode(item)
    }
}
