/*
 * Compose effect disposal that sends one last "stopped" progress report with the key, position and
 * duration last stored in the shared states.
 */
package tv.soldefen.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class ProgressStopEffect(private val onProgress: (String, String, Long, Long) -> Unit, private
val lastKey:
MutableState<String>, private val lastPosition: MutableState<Long>, private val lastDuration: MutableState<Long>

) : DisposableEffectResult {
    override fun dispose() {
        // States are read at dispose time, not at creation, and an empty key sends no report.
        if (lastKey.value.isNotEmpty()) onProgress(lastKey.value, "stopped", lastPosition.value,
            lastDuration.value)
    }
}
