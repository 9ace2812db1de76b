package tv.soldefen.ui.detail

import tv.soldefen.plex.model.Metadata

/** Maps a list index to the key of the item at that position. */
class ItemKeyAt(
    private val key: (Metadata) -> Any,
    private val items: List<Metadata>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException instead of returning a key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
