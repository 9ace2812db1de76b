package tv.soldefen.ui.detail

import tv.soldefen.plex.model.Metadata

class IndexedItemContentTypeNone(
    private val items: List<Metadata>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item lookup still throws for an index outside items; its value is discarded.
        items[index]
        return null
    }
}
