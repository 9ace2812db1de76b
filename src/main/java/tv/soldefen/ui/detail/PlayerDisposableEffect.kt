package tv.soldefen.ui.detail

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerDisposableEffect(
	private val trailerPlayer: ExoPlayer,
	private val themePlayer: ExoPlayer
) : DisposableEffectResult {
    /**
     * Frees both players when the effect leaves composition; neither may be used afterwards.
     */
    override fun dispose() { trailerPlayer.release(); themePlayer.release() }
}
