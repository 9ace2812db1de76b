/*
 * Maps a shelf index to the key of that shelf.
 */
package tv.soldefen.ui.shell

class ShelfKeys(
    private val key: (Shelf) -> Any?,
    private val items: List<Shelf>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
