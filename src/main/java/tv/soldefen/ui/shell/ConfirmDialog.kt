/*
 * Shows a full-screen modal that asks a yes/no question and reports the answer through one of two
 * callbacks. The scrim Box takes focus when it first appears and handles every key itself, so the
 * highlighted answer lives only in the local choice state. The arrow keys change that state, and a
 * release of Enter or the D-pad centre key fires the callback it points to. Taps on either button
 * call its callback directly. Neither callback is called by anything else here.
 */
package tv.soldefen.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.soldefen.ui.theme.accent
import tv.soldefen.ui.theme.ink
import tv.soldefen.ui.theme.paper
import tv.soldefen.ui.theme.themedButton
import tv.soldefen.ui.theme.tap

/**
 * Yes/No confirmation:
 * - [LEFT]  → choose “Oui”
 * - [RIGHT] → choose “Non”
 * - [ENTER] → confirm the choice
 * - [BACK]  → cancel
 */
@Composable
fun ConfirmDialog(question: String, onYes: () -> Unit, onNo: () -> Unit) {
    // Starting at Non means an immediate Enter cancels rather than confirms.
    var choice by remember { mutableIntStateOf(1) } // 0 = Oui, 1 = Non
    val requester = remember { FocusRequester() }
    // Keyed on Unit, this runs once when the dialog enters composition; without focus the Box
    // would receive no key events.
    LaunchedEffect(Unit) { requester.requestFocus() }
    Box(
        modifier = Modifier.fillMaxSize()
            .background(Color(0xCC000000))      // scrim
            .focusRequester(requester)
            .tap { }          // swallow clicks behind the dialog
            .onPreviewKeyEvent { e ->
                if (e.type == KeyEventType.KeyDown) when (e.key) {
                    // Pressing Left when Oui is already chosen keeps it at 0; the choice does not
                    // wrap around.
                    Key.DirectionLeft  -> choice = 0
                    Key.DirectionRight -> choice = 1
                    // Escape cancels just like Back, and it does so on key press, whereas
                    // confirming waits for key release.
                    Key.Back, Key.Escape -> onNo()
                    else -> Unit
                } else if (e.type == KeyEventType.KeyUp &&
                    (e.key == Key.DirectionCenter || e.key == Key.Enter)
                ) if (choice == 0) onYes() else onNo()
                // Returning true for every event, including keys ignored above, keeps all key
                // input from reaching anything behind the dialog.
                true
            }.focusable(),
        contentAlignment = Alignment.Center,
    ) {
        // The width is 92% of the space up to a cap: on a 300dp-wide screen it is 276dp, and on a
        // 600dp-wide screen 552dp is capped to 380dp.
        val modal = Modifier
            .widthIn(max = 380.dp)
            .fillMaxWidth(0.92f)
            .background(tv.soldefen.ui.theme.panel, RoundedCornerShape(10.dp))
            .border(1.dp, Color(0xFF3A4450), RoundedCornerShape(10.dp))
            .padding(20.dp)
        Column(modal, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Êtes-vous sûr ?", color = paper, fontSize = 20.sp,
                fontWeight = FontWeight.Bold)
            Text(question, color = Color(0xFFC5CDD6), fontSize = 14.sp,
                modifier = Modifier.padding(top = 8.dp, bottom = 16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // A tap calls the callback directly and leaves choice unchanged.
                ConfirmButton("Oui", choice == 0, onYes)
                ConfirmButton("Non", choice == 1, onNo)
            }
        }
    }
}

/**
 * The focused flag only sets the highlight colours; it is not real Compose focus, since key focus
 * stays on the scrim Box.
 */
@Composable
private fun ConfirmButton(label: String, focused: Boolean, onClick: () -> Unit) {
    Text(label,
        color = if (focused) ink else paper,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .width(110.dp)
            .themedButton(if (focused) accent else Color(0xFF2A333C), focused)
            .tap { onClick() }
            .padding(vertical = 12.dp))
}
