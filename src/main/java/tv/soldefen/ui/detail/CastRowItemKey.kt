package tv.soldefen.ui.detail

/**
 * Adapts an (index, entry) key function to the index-only form; index must be within items.
 */
internal class CastRowItemKey(
    private val key: (Int, CastEntry) -> Any,
    private val items: List<CastEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
