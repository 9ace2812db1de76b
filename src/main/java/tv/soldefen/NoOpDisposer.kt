/*
 * Compose effect result whose dispose does nothing, for effects needing no cleanup.
 */
package tv.soldefen

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposer : DisposableEffectResult {
    override fun dispose() {}
}
