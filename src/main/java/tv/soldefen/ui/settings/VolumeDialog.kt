/*
 * A remote-driven dialog for picking the theme music volume from the fixed ThemeVolumes levels.
 * The highlighted row index is local state that Up and Down key presses move. Confirming with
 * Center or Enter, or tapping any row, sends that row's level to onPick. The code here calls
 * onDismiss only through the dialog's dismiss request; closing after a pick is left to the caller.
 */
package tv.soldefen.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import tv.soldefen.ui.theme.accent
import tv.soldefen.ui.theme.ink
import tv.soldefen.ui.theme.panel
import tv.soldefen.ui.theme.paper
import tv.soldefen.ui.theme.tap
import tv.soldefen.ui.theme.themedButton

/** Niveaux proposés pour le volume du générique (pas de 10 %, s'arrête à 50 %). */
val ThemeVolumes = listOf(0, 10, 20, 30, 40, 50)

/** Popup qui permet de régler le volume du générique des saisons/épisodes. */
@Composable
fun VolumeDialog(volume: Int, onPick: (Int) -> Unit, onDismiss: () -> Unit) {
    // A volume missing from ThemeVolumes gives indexOf -1, which is clamped to 0, so a volume of
    // 35 starts on the mute row. The state is remembered without a key, so a new volume argument
    // does not move the highlight while the dialog stays shown.
    var sel by remember { mutableIntStateOf(ThemeVolumes.indexOf(volume).coerceAtLeast(0)) }
    val requester = remember { FocusRequester() }
    // Focus is requested once, after the first composition, so the Box's key handler receives
    // remote keys.
    LaunchedEffect(Unit) { requester.requestFocus() }
    // Turning off the platform default width lets the 300 dp column set the dialog's width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            Modifier.focusRequester(requester)
                .onPreviewKeyEvent {
                    // Moves happen on key-down, so a held arrow repeats. A pick happens on key-up,
                    // which fires once per press.
                    if (it.type == KeyEventType.KeyDown) {
                        when (it.key) {
                            // The index stops at 0 instead of wrapping. Returning true consumes
                            // the key so focus does not leave the box.
                            Key.DirectionUp -> { sel = (sel - 1).coerceAtLeast(0); true }
                            // The index stops at lastIndex, 5, which is the 50 % row.
                            Key.DirectionDown -> { sel = (sel + 1).coerceAtMost(ThemeVolumes.lastIndex); true }
                            else -> false
                        }
                    } else if (it.type == KeyEventType.KeyUp
                        && (it.key == Key.DirectionCenter || it.key == Key.Enter)) {
                        // The level value is sent, not the index: sel 3 sends 30.
                        onPick(ThemeVolumes[sel]); true
                    } else false
                }.focusable(),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                Modifier.width(300.dp).background(panel, RoundedCornerShape(10.dp))
                    .border(1.dp, Color(0xFF3A4450), RoundedCornerShape(10.dp)).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("Volume du générique", color = paper, fontSize = 15.sp,
                    fontWeight = FontWeight.Bold)
                Text("Musique des fiches de saisons et d'épisodes", color = Color(0xFFC5CDD6),
                    fontSize = 11.sp, modifier = Modifier.padding(bottom = 4.dp))
                ThemeVolumes.forEachIndexed { i, v ->
                    val cur = i == sel
                    // The check mark shows the saved volume, while the highlight follows sel. The
                    // 0 row always shows the mute label, so it never gets the mark: volume 20
                    // gives "20 %  ✓".
                    val label = if (v == 0) "0 % (muet)" else "$v %${if (v == volume) "  ✓" else ""}"
                    // Tapping picks that row's level directly, whatever sel is.
                    Text(label,
                        modifier = Modifier.fillMaxWidth()
                            .themedButton(if (cur) accent else Color(0xFF2A333C), cur)
                            .tap { onPick(v) }.padding(horizontal = 12.dp, vertical = 10.dp),
                        color = if (cur) ink else paper, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
