package tv.soldefen.ui.shell

import tv.soldefen.plex.model.Metadata

/** Default per-item value of the grid: null for every item. */
object GridNoContentType : (Metadata) -> Any? {
    /**
     * Gives the same null for every item, whatever the item holds.
     */
    override fun invoke(item: Metadata): Any? = null
}
