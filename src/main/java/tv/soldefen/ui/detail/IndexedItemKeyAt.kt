package tv.soldefen.ui.detail

import tv.soldefen.plex.model.Metadata

/** Maps a list index to the key built from that index and its item. */
class IndexedItemKeyAt(
    private val key: (Int, Metadata) -> Any,
    private val items: List<Metadata>,
) : (Int) -> Any {
    /**
     * The key also receives the position, so equal items can still get distinct keys.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
