/*
 * Turns a watched choice into a mark call with the season's rating key and a French message naming
 * its title.
 */
package tv.soldefen.ui.detail

import tv.soldefen.plex.model.Metadata

internal class SeasonWatchedToggle(
    private val mark: (String, Boolean, String) -> Unit,
    private val item: Metadata,
) : (Boolean) -> Unit {
    override fun invoke(watched: Boolean) = mark(
        item.ratingKey,
        watched,
        if (watched) "${item.title} marquée comme vue" else "${item.title} marquée comme non vue",
    )
}
