/*
 * Shows a full-screen modal that offers an app update and is driven by either the D-pad or taps.
 * The outer Box takes focus once on entry and consumes every key event and tap, so nothing behind
 * the dialog reacts while it is shown. The `choice` index is shared by the key handler, which
 * moves and confirms it, and by the two buttons, which highlight from it. When `downloading` is
 * true, the buttons give way to a status line and a ThinBar, and both confirmation and Back are
 * ignored.
 */
package tv.soldefen.ui.shell

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceIn
import tv.soldefen.R
import tv.soldefen.ui.theme.accent
import tv.soldefen.ui.theme.ink
import tv.soldefen.ui.theme.panel
import tv.soldefen.ui.theme.paper
import tv.soldefen.ui.theme.tap
import tv.soldefen.ui.theme.themedButton

// Modale "nouvelle version" pilotable au D-pad + barre de progression fine.
// Premier bouton = "Installer" (onInstall), second = "Plus tard" (onLater).
private val Green = Color(0xFF5DD39E)

/**
 * With the default `progress` of -1, ThinBar draws nothing. With a blank `detail`, the extra line
 * under the bar is omitted.
 */
@Composable
fun UpdateDialog(
    current: String,
    offered: String,
    downloading: Boolean,
    progress: Float = -1f,
    detail: String = "",
    onInstall: () -> Unit,
    onLater: () -> Unit,
) {
    // The index lives in `remember`, so it survives recompositions and is only reset when the
    // dialog leaves composition.
    var choice by remember { mutableIntStateOf(0) } // 0 = Installer, 1 = Plus tard
    val requester = remember { FocusRequester() }
    // Runs once, when the dialog enters composition, so the key handler below receives D-pad input
    // without the user first moving focus.
    LaunchedEffect(Unit) { requester.requestFocus() }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xCC000000))
            .focusRequester(requester)
            .tap { } // avale tous les taps
            .onPreviewKeyEvent { e ->
                if (e.type == KeyEventType.KeyDown) {
                    // Left and Right set the index outright rather than toggling it, so repeated
                    // presses stay on the same button.
                    when (e.key) {
                        Key.DirectionLeft -> choice = 0
                        Key.DirectionRight -> choice = 1
                        // During a download these keys are still consumed, so Back cannot dismiss
                        // the dialog.
                        Key.Back, Key.Escape -> if (!downloading) onLater()
                        else -> Unit
                    }
                } else if (e.type == KeyEventType.KeyUp && (e.key == Key.DirectionCenter || e.key == Key.Enter) && !downloading) {
                    if (choice == 0) onInstall() else onLater()
                }
                // Returning true for every event, handled or not, keeps all keys from reaching
                // anything behind the modal.
                true
            }
            .focusable(),
        contentAlignment = Alignment.Center,
    ) {
        // The card is 94% of the screen width, capped at 470dp. For example, a 400dp-wide screen
        // gives 376dp, while a 600dp screen gives 470dp.
        Row(
            Modifier
                .widthIn(max = 470.dp)
                .fillMaxWidth(0.94f)
                .background(panel, RoundedCornerShape(10.dp))
                .border(1.dp, Color(0xFF3A4450), RoundedCornerShape(10.dp))
                .padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painterResource(R.drawable.logo),
                contentDescription = null,
                modifier = Modifier.size(84.dp).clip(RoundedCornerShape(14.dp)),
            )
            Column(Modifier.padding(start = 18.dp)) {
                Text("Nouvelle version disponible", color = paper, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Soldefen $offered est disponible (vous avez $current).",
                    color = Color(0xFFC5CDD6), fontSize = 14.sp,
                    modifier = Modifier.padding(top = 6.dp, bottom = 14.dp),
                )
                // Swapping the buttons out during a download means neither a tap nor a key can
                // call onInstall a second time.
                if (downloading) {
                    Text("Téléchargement…", color = Green, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    ThinBar(progress, Modifier.width(250.dp).padding(top = 8.dp))
                    if (detail.isNotBlank()) Text(
                        detail, color = Color(0xFFC5CDD6), fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp),
                    )
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                        // A tap calls its callback directly, whatever button the D-pad `choice`
                        // currently points to.
                        UpdateButton("Installer", choice == 0) { onInstall() }
                        UpdateButton("Plus tard", choice == 1) { onLater() }
                    }
                }
            }
        }
    }
}

@Composable
private fun UpdateButton(text: String, selected: Boolean, onClick: () -> Unit) {
    // The selected button uses ink text on the accent colour, and the other uses paper text on
    // dark grey.
    Text(
        text,
        color = if (selected) ink else paper,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .width(110.dp)
            .themedButton(if (selected) accent else Color(0xFF2A333C), selected)
            .tap { onClick() }
            .padding(vertical = 12.dp),
    )
}

@Composable
fun ThinBar(progress: Float, modifier: Modifier = Modifier) {
    // A negative value means the bar is hidden entirely, not shown empty.
    if (progress < 0f) return
    Box(modifier.height(4.dp).clip(RoundedCornerShape(2.dp)).background(Color(0xFF2A333C))) {
        // The fill is clamped to 0..1. In a 250dp bar, 0.4 fills 100dp, while 1.3 fills the whole
        // width and -0 fills nothing.
        Box(Modifier.fillMaxHeight().fillMaxWidth(progress.coerceIn(0f, 1f)).background(Green))
    }
}
