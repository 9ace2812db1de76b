package tv.soldefen.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class IndexChangedAction(private val clips: List<ClipPlay>, private val
    pickedAudio: SnapshotStateMap<Int, Int>, private val onAudioChosen: (ClipPlay) -> Unit, private
    val audioMenu: MutableState<Boolean>, private val subMenu: MutableState<Boolean>, private val notice:
    MutableState<String?>
) : Function1<Int, Any?> {
    /**
     * p1 is the new clip index, passed last to indexChanged.
     */
    override fun invoke(p1: Int): Any {
        return indexChanged(clips, pickedAudio, onAudioChosen, audioMenu, subMenu, notice, p1)
    }
}
