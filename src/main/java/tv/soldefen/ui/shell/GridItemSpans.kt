/*
 * Wraps a per-item span function so a lazy grid can ask for spans by index.
 */
package tv.soldefen.ui.shell

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import tv.soldefen.plex.model.Metadata

class GridItemSpans(
    private val span: (LazyGridItemSpanScope, Metadata) -> GridItemSpan,
    private val items: List<Metadata>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The grid's span scope is passed through unchanged, together with the item at that index.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
