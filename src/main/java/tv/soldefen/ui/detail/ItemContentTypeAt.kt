package tv.soldefen.ui.detail

import tv.soldefen.plex.model.Metadata

/**
 * Maps a list index to the content type of the item there.
 */
class ItemContentTypeAt(
    private val contentType: (Metadata) -> Any?,
    private val items: List<Metadata>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
