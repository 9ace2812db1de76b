package tv.soldefen.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import io.github.solrivo.libmpvkt.SeekMode
import io.github.solrivo.libmpvkt.SeekPrecision
import io.github.solrivo.libmpvkt.view.MpvView
import kotlinx.coroutines.CoroutineScope

/**
 * Key handler for the player screen. Returning true consumes the event; returning false lets the
 * focused control handle it.
 */
internal class MpvPlayerScreenKeyHandler(
    private val clips: List<ClipPlay>,
    private val shown: MutableState<Boolean>,
    private val onExit: () -> Unit,
    private val swallowOkUp: MutableState<Boolean>,
    private val audioMenu: MutableState<Boolean>,
    private val menuIndex: MutableIntState,
    private val pickedAudio: SnapshotStateMap<Int, Int>,
    private val onAudioChosen: (ClipPlay) -> Unit,
    private val screen: MutableState<MpvView?>,
    private val notice: MutableState<String?>,
    private val subMenu: MutableState<Boolean>,
    private val pickedSub: Map<Int, Int>,
    private val scope: CoroutineScope,
    private val onSubtitleChosen: suspend (ClipPlay, Int) -> Unit,
    private val index: MutableIntState,
    private val pulse: MutableIntState
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean {
            val isOk = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
            if (event.type == KeyEventType.KeyUp) {
                // The OK press that revealed the controls must not also act on key up.
                if (isOk && swallowOkUp.value) {
                    swallowOkUp.value = false
                    return true
                }
                // While a menu is open, every key up is consumed, so nothing leaks to the controls
                // underneath.
                if (audioMenu.value) {
                    if (isOk) {
                        chooseAudio(clips, pickedAudio, onAudioChosen, audioMenu, screen, notice, menuIndex.intValue)
                    }
                    return true
                }
                if (subMenu.value) {
                    if (isOk) {
                        // The subtitle menu is closed before chooseSub runs.
                        subMenu.value = false
                        chooseSub(clips, pickedSub, scope, screen, notice, onSubtitleChosen, menuIndex.intValue)
                    }
                    return true
                }
                return false
            }
            // Only key down continues past here; other event types are left unhandled.
            if (event.type != KeyEventType.KeyDown) return false
            if (audioMenu.value || subMenu.value) {
                // The subtitle menu has an extra entry besides the tracks.
                val count = if (audioMenu.value) {
                    clips.getOrElse(index.intValue) { null }?.audios?.size ?: 0
                } else {
                    1 + (clips.getOrElse(index.intValue) { null }?.subs?.size ?: 0)
                }
                when (event.key) {
                    Key.DirectionUp -> menuIndex.intValue = (menuIndex.intValue - 1).coerceAtLeast(0)
                    // With an empty list, count - 1 is -1, so it is clamped to 0 to keep menuIndex
                    // at 0.
                    Key.DirectionDown -> menuIndex.intValue =
                        (menuIndex.intValue + 1).coerceAtMost((count - 1).coerceAtLeast(0))
                    // Back closes the menus only; the controls stay as they are.
                    Key.Back, Key.Escape -> {
                        audioMenu.value = false
                        subMenu.value = false
                    }
                    else -> Unit
                }
                return true
            }
            // While the controls are shown, keys only keep them alive and pass on to the focused control.
            return when (event.key) {
                // The first Back hides the controls, and a second Back exits the player.
                Key.Back, Key.Escape -> {
                    if (shown.value) {
                        shown.value = false
                    } else {
                        onExit()
                    }
                    true
                }
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                    if (shown.value) {
                        // Bumping pulse keeps the controls alive; returning false lets the focused
                        // button act.
                        pulse.intValue += 1
                        false
                    } else {
                        reveal(shown, pulse)
                        // Set so that the key up of this same press is swallowed.
                        swallowOkUp.value = true
                        true
                    }
                }
                Key.DirectionLeft -> {
                    if (!shown.value) {
                        // Seeks 30 seconds back to a keyframe. The key is consumed even when no
                        // view is attached.
                        screen.value?.seek(-30.0, SeekMode.Relative, SeekPrecision.Keyframes)
                        true
                    } else {
                        pulse.intValue += 1
                        false
                    }
                }
                Key.DirectionRight -> {
                    if (!shown.value) {
                        screen.value?.seek(30.0, SeekMode.Relative, SeekPrecision.Keyframes)
                        true
                    } else {
                        pulse.intValue += 1
                        false
                    }
                }
                else -> {
                    if (shown.value) {
                        pulse.intValue += 1
                    }
                    false
                }
            }
    }
}
