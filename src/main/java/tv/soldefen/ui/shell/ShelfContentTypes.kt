/*
 * Maps a shelf index to the content type of that shelf.
 */
package tv.soldefen.ui.shell

class ShelfContentTypes(
    private val contentType: (Shelf) -> Any?,
    private val items: List<Shelf>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
