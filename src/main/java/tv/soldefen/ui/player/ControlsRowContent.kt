package tv.soldefen.ui.player

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import io.github.solrivo.libmpvkt.view.MpvView
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the state the player's control row reads so it can be passed as a FlowRow content block.
 * Holders are passed, not values, so the row always sees current state.
 */
internal class ControlsRowContent(private val requester: FocusRequester, private val
    list: List<ClipPlay>, private val pickedSub: Map<Int, Int>, private val scope: CoroutineScope, private
    val onSubtitleChosen: suspend (ClipPlay, Int) -> Unit, private val onAudioChosen: (ClipPlay) -> Unit,
    private
    val onExit: () -> Unit, private val shown: MutableState<Boolean>, private val swallowOkUp: MutableState<Boolean>, private
    val pulse: MutableIntState, private val audioMenu: MutableState<Boolean>, private val menuIndex:
    MutableIntState, private val subMenu: MutableState<Boolean>, private val index: MutableIntState, private
    val screen: MutableState<MpvView?>, private val notice: MutableState<String?>, private val pickedAudio:
    SnapshotStateMap<Int, Int>, private val ready: MutableState<Boolean>, private val hint: MutableState<Boolean>
) : Function3<FlowRowScope, Composer?, Int, Any?> {
    /**
     * p2 and p3 are the composer and change flags, forwarded unchanged to flowRowContent.
     */
    override fun invoke(p1: FlowRowScope, p2: Composer?, p3: Int): Any {
        return flowRowContent(requester, list, pickedSub, scope, onSubtitleChosen, onAudioChosen, onExit, shown, swallowOkUp, pulse, audioMenu, menuIndex, subMenu, index, screen, notice, pickedAudio, ready, hint, p1, p2, p3)
    }
}
