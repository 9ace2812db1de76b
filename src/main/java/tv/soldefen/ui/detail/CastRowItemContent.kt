/*
 * Renders one focusable cast card for a lazy row item, with a divider ahead of it at the point
 * where guest entries begin. The card reads its entry from items but checks the previous guest
 * flag in cast, so both lists must line up by index. Every focus gain writes the card's index into
 * the shared lastFocused state. That state decides which single card holds the shared
 * FocusRequester on the next composition. A tap, or releasing Center or Enter, calls onOpen with
 * the entry.
 */
package tv.soldefen.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.soldefen.ui.shell.PosterStore
import tv.soldefen.ui.theme.paper
import tv.soldefen.ui.theme.signal
import tv.soldefen.ui.theme.tap

@Composable
internal fun LazyItemScope.CastRowItemContent(
    index: Int,
    items: List<CastEntry>,
    cast: List<CastEntry>,
    requester: FocusRequester,
    lastFocused: MutableIntState,
    onOpen: (CastEntry) -> Unit,
    posters: PosterStore,
    thumbs: (String) -> List<String>,
) {
    // items[index] throws when index is outside items, so index must come from the range of items.
    val entry = items[index]

    // Thin divider where the guest entries start
    if (index > 0 && entry.guest && !cast[index - 1].guest) {
        // A 1dp by 70dp bar with 4dp on each side, emitted in the same item before the card; for
        // guest flags false, false, true it appears only at index 2.
        Box(
            Modifier
                .padding(horizontal = 4.dp)
                .width(1.dp)
                .height(70.dp)
                .background(Color(0xFF3A4450)),
        )
    }
    // Drives only the Octagon highlight; the remembered focus position is kept in lastFocused.
    var focused by remember { mutableStateOf(false) }
    // Only the card at lastFocused's index carries the requester, so focus returning to the row
    // lands on the last focused card.
    Column(
        modifier = Modifier
            .width(84.dp)
            .then(if (index == lastFocused.intValue) Modifier.focusRequester(requester) else Modifier)
            .onFocusChanged {
                focused = it.isFocused
                // Focusing card 3 sets lastFocused to 3, which moves the requester onto that card
                // at the next recomposition.
                if (it.isFocused) lastFocused.intValue = index
            }
            .tap { onOpen(entry) }
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyUp &&
                    (event.key == Key.DirectionCenter || event.key == Key.Enter)
                ) {
                    // Only the release opens the entry, so one press opens once; KeyDown returns
                    // false and passes through.
                    onOpen(entry)
                    // Returning true consumes the release so later key handlers do not see it.
                    true
                } else {
                    false
                }
            }
            .focusable(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Passes 60 and the poster store and thumbnail lookup straight through; the local focus
        // flag drives the highlight.
        Octagon(
            entry.role,
            60,
            posters,
            thumbs,
            focused,
        )
        // The bold entry.role.tag line is limited to two lines and ends in an ellipsis within the
        // 84dp column.
        Text(
            entry.role.tag,
            Modifier.padding(top = 4.dp),
            color = paper,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 13.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Blank role text skips the second line, so a role of "  " leaves only the tag line under
        // the image.
        if (entry.role.role.isNotBlank()) {
            Text(
                entry.role.role,
                color = signal,
                fontSize = 10.sp,
                textAlign = TextAlign.Center,
                lineHeight = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
