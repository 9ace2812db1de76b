/*
 * Undoes the immersive landscape setup when its Compose effect leaves composition: it sets
 * orientation to full user and shows the navigation bars again; each step is skipped if its
 * reference is null.
 */
package tv.soldefen.ui.player

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class ImmersiveLandscapeDisposal(
    private val activity: Activity?,
    private val controller: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        controller?.show(WindowInsetsCompat.Type.navigationBars())
    }
}
