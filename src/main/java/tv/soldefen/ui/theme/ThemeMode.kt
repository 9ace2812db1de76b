package tv.soldefen.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Active theme. Compose reads are observed, so flipping re-themes live. Grey is the default. */
object ThemeMode {
    /**
     * Reads in composition or drawing update on change. Other reads only see the current value.
     */
    var neon by mutableStateOf(false)
}
