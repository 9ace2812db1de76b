package tv.soldefen.ui.detail

import tv.soldefen.plex.model.Metadata

/**
 * Binds one season to onSeason, so the click takes no arguments.
 */
internal class SeasonSelectAction(
    private val onSeason: (Metadata) -> Unit,
    private val item: Metadata,
) : () -> Unit {
    override fun invoke() = select()

    private fun select() {
        onSeason(item)
    }
}
