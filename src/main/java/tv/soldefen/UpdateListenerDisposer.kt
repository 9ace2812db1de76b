/*
 * On dispose, sets UpdateBus.listener to null, whatever listener was registered.
 */
package tv.soldefen

import androidx.compose.runtime.DisposableEffectResult
import tv.soldefen.update.UpdateBus

class UpdateListenerDisposer : DisposableEffectResult {
    override fun dispose() { UpdateBus.listener = null }
}
