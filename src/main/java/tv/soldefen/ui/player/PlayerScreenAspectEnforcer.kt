package tv.soldefen.ui.player

import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.media3.ui.R
import kotlin.jvm.internal.Ref

internal class PlayerScreenAspectEnforcer(
    private val view: PlayerView,
    private val locked: FloatArray,
    private val ticks: Ref.IntRef,
) : Runnable {

    /**
     * Reposts itself until the view is detached, since the early return skips postDelayed.
     */
    override fun run() {
        if (!view.isAttachedToWindow) return
        val target = locked[0]
        if (target > 0f) {
            val content = view.findViewById<AspectRatioFrameLayout>(R.id.exo_content_frame)
            content?.setAspectRatio(target)
            // Seulement quand un vrai changement vient d'arriver : on force la re-mesure.
            if (ticks.element < 8) {
                content?.requestLayout()
                view.requestLayout() // re-mesure => la vidéo suit toute résolution
                view.invalidate()
            }
        }
        ticks.element++
        // Rapide au début (400 ms) puis ralenti (1500 ms) après 8 cycles.
        view.postDelayed(this, if (ticks.element < 8) 400L else 1500L)
    }
}
