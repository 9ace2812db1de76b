/*
 * Renders the poster cell at a grid index, picks which focus requester the cell gets, if any, and
 * wraps its open action. The cell's item comes from items, but the first-item test uses allItems,
 * so only the cell holding the first entry of allItems can take the content focus. Every other
 * cell gets no requester.
 */
package tv.soldefen.ui.shell

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import tv.soldefen.plex.model.Metadata

/**
 * One poster cell of the grid. The target item takes the restore focus, the
 * first item the content focus.
 */
class GridPosterItem(
    private val items: List<Metadata>,
    private val thumb: (Metadata) -> List<String>,
    private val posters: PosterStore,
    private val restoreFocus: FocusRequester,
    private val allItems: List<Metadata>,
    private val contentFocus: FocusRequester,
    private val contentActive: Boolean,
    private val onOpen: (Metadata) -> Unit,
    private val targetState: MutableState<String?>,
    private val crumbs: SnapshotStateList<String>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        Poster(
            item = item,
            thumb = thumb,
            posters = posters,
            focusRequester =
                when {
                    // This test runs first, so an item that is both the target and the first item
                    // takes the restore focus. Reading targetState here makes the cell recompose
                    // when the target changes.
                    item.ratingKey == targetState.value -> restoreFocus
                    item == allItems.firstOrNull() -> contentFocus
                    else -> null
                },
            contentActive = contentActive,
            onOpen = remember(onOpen, item) { { openItem(crumbs, onOpen, item) } },
        )
    }
}
