/*
 * Draws two translucent player overlay panels: one shows the playback mode, the video resolution
 * and the network rate, and the other shows subtitle diagnostic text. PlaybackFacts combines the
 * size the player reports (w, h) with the server's file resolution, and it formats the bitrate
 * through rateLabel. Both composables are stateless and redraw only from their parameters.
 */
package tv.soldefen.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun PlaybackFacts(play: ClipPlay?, w: Int, h: Int, bitrate: Long, modifier: Modifier = Modifier) {
    // Résolution vue par mpv et résolution du fichier côté serveur, sans doublon ni valeur vide.
    val serverSize = play?.fileResolution.orEmpty()
    // A zero or negative dimension means the size is not known yet, so it becomes empty and the
    // filter below drops it.
    val mpvSize = if (w > 0 && h > 0) "${w}×${h}" else ""
    // Only identical strings merge. For example, "1920×1080" twice gives one entry, differing
    // sizes give "1920×1080 · 1280×720", and two empty values give "—".
    val res = listOf(mpvSize, serverSize).filter { it.isNotBlank() }.distinct().joinToString(" · ")
        .ifBlank { "—" }
    Column(
        modifier = modifier
            .padding(28.dp)
            .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(10.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // A null play, a null direct and a false direct all show transcoding.
        val mode = if (play?.direct == true) "Lecture directe" else "Transcodage"
        Text(mode, color = Color.White, fontSize = 16.sp)
        Text("Résolution  $res", color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
        Text("Réseau  ${rateLabel(bitrate)}", color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(top = 2.dp))
    }
}

/**
 * Bloc d'état des sous-titres ; rien n'est affiché si le texte est vide.
 */
@Composable
fun SubDiagnostic(text: String, modifier: Modifier = Modifier) {
    // The early return emits no layout at all, so the caller's modifier has no effect.
    if (text.isBlank()) return
    Column(
        modifier = modifier
            .padding(28.dp)
            .width(560.dp)
            .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Text("Diagnostic sous-titres", color = Color(0xFF5DD39E), fontSize = 13.sp)
        Text(
            text = text,
            color = Color(0xFFE6EAEE),
            fontSize = 11.sp,
            lineHeight = 14.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

fun rateLabel(bits: Long): String {
    // Zero or a negative rate shows the same dash placeholder as an unknown resolution.
    if (bits <= 0) return "—"
    val mbps = bits / 1_000_000.0
    // For example, 2_500_000 gives "2.5 Mbit/s" and 750_000 gives "750 kbit/s". The format uses
    // the default locale, so the decimal separator may be a comma.
    return if (mbps >= 1.0) "%.1f Mbit/s".format(mbps) else "%.0f kbit/s".format(bits / 1_000.0)
}
