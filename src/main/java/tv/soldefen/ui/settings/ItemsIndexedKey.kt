package tv.soldefen.ui.settings

class ItemsIndexedKey(
    private val key: (index: Int, item: PickerRow) -> Any,
    private val items: List<PickerRow>,
) : (Int) -> Any {
    /**
     * The key function receives both the position and the row there.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
