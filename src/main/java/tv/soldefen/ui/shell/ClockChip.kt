/*
 * Shows the current time as hours and minutes in a rounded chip, refreshed every ten seconds by a
 * coroutine bound to the chip's time in composition. Colours, corner radius, font size and weight
 * each pick between two values from ThemeMode.neon.
 */
package tv.soldefen.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import tv.soldefen.ui.theme.ThemeMode
import tv.soldefen.ui.theme.paper

/**
 * Uses a 24-hour pattern, so 2:05 pm shows as 14:05; a new formatter is built on each call.
 */
private fun now(): String =
    SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date())

/**
 * Horloge du shell, rafraîchie toutes les 10 s. En mode [neon], typo plus grande et plus grasse.
 * Positionnée par l'appelant via [modifier].
 */
@Composable
fun ClockChip(modifier: Modifier = Modifier) {
    // Assigning this state recomposes the Text with the new value.
    var time by remember { mutableStateOf(now()) }
    // Keyed on Unit, the loop starts once on entering composition and is cancelled on leaving,
    // which is what ends the endless while.
    LaunchedEffect(Unit) {
        while (true) {
            time = now()
            // The shown minute can lag the real one by up to ten seconds.
            delay(10_000)
        }
    }
    val neon = ThemeMode.neon
    Text(
        text = time,
        modifier = modifier
            .background(
                if (neon) Color(0xE60A0F26) else Color(0xCC121418),
                RoundedCornerShape(if (neon) 12.dp else 8.dp),
            )
            .border(
                1.dp,
                if (neon) Color(0x8C7FF3F4) else Color(0xFF3A4450),
                RoundedCornerShape(if (neon) 12.dp else 8.dp),
            )
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = if (neon) Color(0xFF9FF8F9) else paper,
        fontSize = if (neon) 17.sp else 15.sp,
        fontWeight = if (neon) FontWeight.ExtraBold else FontWeight.SemiBold,
    )
}
