/*
 * On dispose, clears the keep-screen-on flag from the given window; a null window is skipped.
 */
package tv.soldefen

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class WindowFlagDisposer(
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
}
