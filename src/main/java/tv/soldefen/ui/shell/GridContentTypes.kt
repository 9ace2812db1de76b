/*
 * Adapts a per-item content-type function into a lookup by index over the item list.
 */
package tv.soldefen.ui.shell

import tv.soldefen.plex.model.Metadata

class GridContentTypes(
    private val contentType: (Metadata) -> Any?,
    private val items: List<Metadata>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
