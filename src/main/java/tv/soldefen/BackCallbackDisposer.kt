/*
 * Removes the given BackCallback from its dispatcher when the Compose effect is disposed.
 */
package tv.soldefen

import androidx.compose.runtime.DisposableEffectResult

class BackCallbackDisposer(
    private val backCallback: BackCallback,
) : DisposableEffectResult {
    override fun dispose() { backCallback.remove() }
}
