package tv.soldefen.ui.detail

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Releases both players when the effect leaves the composition. */
class PlayerReleaseEffect(
    private val trailerPlayer: ExoPlayer,
    private val themePlayer: ExoPlayer,
) : DisposableEffectResult {
    /**
     * Both players are released together on every dispose, so neither may be used afterwards.
     */
    override fun dispose() {
        trailerPlayer.release()
        themePlayer.release()
    }
}
