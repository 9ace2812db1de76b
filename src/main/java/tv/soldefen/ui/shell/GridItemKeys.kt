/*
 * Turns a per-item key function into a key lookup by index over the item list.
 */
package tv.soldefen.ui.shell

import tv.soldefen.plex.model.Metadata

class GridItemKeys(
    private val key: (Metadata) -> Any,
    private val items: List<Metadata>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
