package tv.soldefen.ui.player

import androidx.compose.runtime.MutableState
import io.github.solrivo.libmpvkt.view.MpvView
import kotlinx.coroutines.CoroutineScope

/**
 * Called with a chosen index; subtitle work is launched on scope since onSubtitleChosen suspends.
 */
internal class IndexSelectedAction(
    private val selectedIndex: MutableState<Int>,
    private val clips: List<ClipPlay>,
    private val pickedSub: Map<Int, Int>, private val
    scope: CoroutineScope, private val
    screen: MutableState<MpvView?>, private
    val notice: MutableState<String?>,
    private val
    onSubtitleChosen: suspend (ClipPlay, Int) -> Unit
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any {
        return indexSelected(selectedIndex, clips, pickedSub, scope, screen, notice, onSubtitleChosen, p1)
    }
}
