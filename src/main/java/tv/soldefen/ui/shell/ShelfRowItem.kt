/*
 * Renders the shelf row at a list index and gives each shelf a scroll state that outlives the row.
 * It also decides where the content focus, the neighbor focus key and the forget action attach. A
 * shelf that holds the target item gets no content focus. That shelf receives the target key and
 * the restore requester instead.
 */
package tv.soldefen.ui.shell

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import tv.soldefen.plex.model.Metadata

/**
 * One shelf row of the page list.
 */
class ShelfRowItem(
    private val items: List<Shelf>,
    private val rowStates: MutableMap<String, LazyListState>,
    private val pageKey: String,
    private val thumb: (Metadata) -> List<String>,
    private val posters: PosterStore,
    private val onOpen: (Metadata) -> Unit,
    private val shelves: List<Shelf>,
    private val contentFocus: FocusRequester,
    private val restoreFocus: FocusRequester,
    private val contentActive: Boolean,
    private val neighborFocus: FocusRequester,
    private val crumbs: SnapshotStateList<String>,
    private val targetState: MutableState<String?>,
    private val pendingShelfState: MutableState<String?>,
    private val pendingNeighborState: MutableState<String?>,
    private val pendingKeyState: MutableState<String?>,
    private val menuChoiceState: MutableState<Int>,
    private val swallowUpState: MutableState<Boolean>,
    private val menuState: MutableState<ForgetMenu?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val shelf = items[index]
        // Two shelves with the same title on one page share this key, so they share one scroll
        // state.
        val storeKey = "$pageKey|${shelf.title}" // one row scroll state per shelf of the page
        // getOrPut stores the new state in the caller's map, so later compositions reuse it and
        // the row keeps its position.
        val rowState = rowStates.getOrPut(storeKey) { LazyListState() }
        ShelfRow(
            shelf = shelf,
            thumb = thumb,
            posters = posters,
            onOpen = remember(onOpen) { { item: Metadata -> openItem(crumbs, onOpen, item) } },
            rowState = rowState,
            focusRequester =
                when {
                    shelf.items.any { it.ratingKey == targetState.value } -> null
                    // Only the first shelf in shelves that has items gets the content focus, and
                    // only if this shelf has items; if no shelf has items, no row gets it.
                    shelf == shelves.firstOrNull { it.items.isNotEmpty() } && shelf.items.isNotEmpty() ->
                        contentFocus
                    else -> null
                },
            targetKey = targetState.value,
            targetFocus = restoreFocus,
            contentActive = contentActive,
            neighborFocus = neighborFocus,
            neighborFocusKey =
                if (shelf.title == pendingShelfState.value) pendingNeighborState.value else null,
            // The forget menu handler is wired only when the shelf is forgettable.
            onForget =
                forgetKind(shelf.title)
                    ?.let { kind ->
                        remember(kind.ordinal) {
                            { item: Metadata, anchor: Rect ->
                                pendingShelfState.value = null
                                // With the pending shelf cleared, every row's neighbor focus key
                                // becomes null; the pending key and neighbor are reset as well.
                                pendingKeyState.value = null
                                pendingNeighborState.value = null
                                // The menu opens with choice 1 selected and swallowUp set; the
                                // menu state is written last, after these fields are in place.
                                menuChoiceState.value = 1
                                swallowUpState.value = true
                                menuState.value = ForgetMenu(item, kind, anchor)
                            }
                        }
                    },
        )
    }
}
