/*
 * Draws the startup screen: the app name, a percent label and a bar both driven by progress, and
 * the version below. The caller supplies every value; the screen keeps no state of its own.
 */
package tv.soldefen.ui.boot

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.soldefen.ui.theme.Muted
import tv.soldefen.ui.theme.accent
import tv.soldefen.ui.theme.ink
import tv.soldefen.ui.theme.panel
import tv.soldefen.ui.theme.paper

/** Shown while App finds the servers and loads the first rows; [progress] runs from 0.04 to 1. */
@Composable
fun BootScreen(progress: Float, version: String) {
    Column(
        Modifier.fillMaxSize().background(ink),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Soldefen", color = accent, fontSize = 40.sp, fontWeight = FontWeight.Bold)
        // Progress is clamped to 0..1 before scaling, so 0.04 shows 4 % and anything above 1 shows
        // 100 %; toInt truncates, so 0.999 shows 99 %.
        Text("Chargement… ${(progress.coerceIn(0f, 1f) * 100).toInt()} %", Modifier.padding(top = 12.dp), color = paper, fontSize = 18.sp)
        Box(
            Modifier.padding(top = 20.dp).width(360.dp).height(6.dp)
                .clip(RoundedCornerShape(3.dp)).background(panel)
        ) {
            // The fill takes the same clamped fraction of the 360 dp track, so 0.5 covers 180 dp;
            // the track's clip rounds both ends of the fill.
            Box(Modifier.fillMaxHeight().fillMaxWidth(progress.coerceIn(0f, 1f)).background(accent))
        }
        Text(version, Modifier.padding(top = 16.dp), color = Muted, fontSize = 14.sp)
    }
}
