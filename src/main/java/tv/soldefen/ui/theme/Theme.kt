/*
 * Supplies the app's dark palette and its Compose theme wrapper. Colors declared with getters
 * re-read ThemeMode.neon on every access, so a composable that reads them during composition
 * recomposes when the flag flips; Paper and Muted stay fixed. The lowercase aliases forward to the
 * same getters, and SoldefenTheme builds a Material3 dark scheme from whatever palette is current.
 */
package tv.soldefen.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Palette; most colors are re-read on every access so they follow ThemeMode.neon
val Ink get() = if (ThemeMode.neon) Color(0xFF070A1C) else Color(0xFF121418)
val Panel get() = if (ThemeMode.neon) Color(0xFF141935) else Color(0xFF1C2128)
val Accent get() = if (ThemeMode.neon) Color(0xFF3DD6D8) else Color(0xFF3DBEBF)
val Signal get() = if (ThemeMode.neon) Color(0xFFFF9F43) else Color(0xFFE39A3C)
val Paper = Color(0xFFF4F1EA)
val Muted = Color(0xFF9AA3AD)
val FocusRing get() = if (ThemeMode.neon) Color(0xFFFFE3B8) else Color(0xFFE8C07A)

// The screens import the palette under these names; getters, so they follow ThemeMode.neon too.
@get:JvmName("inkColour") val ink get() = Ink
@get:JvmName("panelColour") val panel get() = Panel
@get:JvmName("accentColour") val accent get() = Accent
@get:JvmName("signalColour") val signal get() = Signal
@get:JvmName("paperColour") val paper get() = Paper
@get:JvmName("focusRingColour") val focusRing get() = FocusRing

@Composable
fun SoldefenTheme(content: @Composable () -> Unit) {
    // The scheme is built from getter reads made while composing, so it reflects the mode that is
    // active at that moment.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Accent,
            onPrimary = Ink,
            background = Ink,
            onBackground = Paper,
            surface = Panel,
            onSurface = Paper,
        ),
        content = content,
    )
}
