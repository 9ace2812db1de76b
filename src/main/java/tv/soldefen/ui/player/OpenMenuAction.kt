package tv.soldefen.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import io.github.solrivo.libmpvkt.view.MpvView

/**
 * No-argument action that opens a track menu by forwarding the captured state holders to openMenu.
 */
internal class OpenMenuAction(private val clips: List<ClipPlay>, private val audioMenu: MutableState<Boolean>, private
    val subMenu: MutableState<Boolean>, private val index: MutableIntState, private val screen: MutableState<MpvView?>, private
    val pickedSub: Map<Int, Int>, private val menuIndex: MutableIntState, private val shown: MutableState<Boolean>, private
    val swallowOkUp: MutableState<Boolean>) : Function0<Any?> {
    override fun invoke(): Any {
        return openMenu(clips, audioMenu, subMenu, index, screen, pickedSub, menuIndex, shown, swallowOkUp)
    }
}
