/*
 * Compose effect disposal that calls the back-registration callback with null when the effect
 * leaves.
 */
package tv.soldefen.ui.player

import androidx.compose.runtime.DisposableEffectResult

internal class BackUnregisterEffect(private val onRegisterBack: (Any?) -> Any?
) : DisposableEffectResult {
    override fun dispose() {
        onRegisterBack(null)
    }
}
