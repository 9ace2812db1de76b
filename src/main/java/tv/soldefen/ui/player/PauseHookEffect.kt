/*
 * On dispose, clears BackgroundPause.action only when it still holds this same hook instance.
 */
package tv.soldefen.ui.player

import androidx.compose.runtime.DisposableEffectResult

internal class PauseHookEffect(
    private val hook: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        if (BackgroundPause.action === hook) BackgroundPause.action = null
    }
}
