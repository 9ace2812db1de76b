package tv.soldefen.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import io.github.solrivo.libmpvkt.view.MpvView
import kotlinx.coroutines.CoroutineScope

/**
 * No-argument action that confirms the highlighted menu entry. Subtitle choices run through scope
 * because onSubtitleChosen suspends.
 */
internal class ConfirmMenuAction(private val clips: List<ClipPlay>, private
    val audioMenu: MutableState<Boolean>, private val menuIndex: MutableIntState, private val subMenu: MutableState<Boolean>, private
    val pickedSub: Map<Int, Int>, private val scope: CoroutineScope,
    private
    val onSubtitleChosen: suspend (ClipPlay, Int) -> Unit,
    private val screen: MutableState<MpvView?>, private
    val index: MutableIntState
) : Function0<Any?> {
    override fun invoke(): Any {
        return confirmMenu(clips, audioMenu, menuIndex, subMenu, pickedSub, scope, onSubtitleChosen, screen, index)
    }
}
