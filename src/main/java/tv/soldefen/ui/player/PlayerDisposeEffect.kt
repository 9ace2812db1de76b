package tv.soldefen.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import tv.soldefen.plex.preroll.ClipKind

/**
 * Effet de nettoyage du lecteur : signale l'arrêt, retire les écouteurs et libère le lecteur vidéo
 * quand la vue quitte la composition.
 * @param clips liste des clips de lecture
 * @param player lecteur vidéo à libérer
 * @param onProgress reporte la dernière position connue au serveur, s'il y a un clip
 * @param listener écouteur de progression retiré à la sortie
 * @param stats statistiques du lecteur retirées à la sortie
 */
internal class PlayerDisposeEffect(
    private val clips: List<ClipPlay>,
    private val player: ExoPlayer,
    private val onProgress: (ratingKey: String, state: String, timeMs: Long, totalMs: Long) -> Unit,
    private val listener: PlayerEventListener,
    private val stats: PlayerStatsListener,
) : DisposableEffectResult {

    /**
     * Position and duration are read before release(), while the player can still report them. The
     * listeners are removed before the player is freed.
     */
    override fun dispose() {
        // Only the feature reports "stopped". Leaving during a bonus sends nothing.
        clips.getOrNull(player.currentMediaItemIndex)?.let {
            if (it.kind == ClipKind.FEATURE) onProgress(it.ratingKey, "stopped", player.currentPosition, player.duration)
        }
        player.removeListener(listener)
        player.removeAnalyticsListener(stats)
        player.release()
    }
}
