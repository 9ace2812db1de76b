package tv.soldefen.ui.settings

// Rows carry no content type.
class ItemsIndexedContentType(private val items: List<PickerRow>) : (Int) -> Any? {
    /**
     * Always null, though an out-of-range index still throws.
     */
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
