package tv.soldefen.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * Recomputes the locked aspect on each size change and resets ticks so the enforcer reapplies it
 * quickly.
 */
class PlayerScreenPlayerListener(
    private val firstFrame: MutableState<Boolean>,
    private val ticks: Ref.IntRef,
    private val player: ExoPlayer,
    private val formatFix: Boolean,
    private val locked: FloatArray,
    private val clips: List<ClipPlay>,
    private val reloadedUrl: Map<Int, String>,
    private val frInStream: Set<Int>,
    private val pickedSub: Map<Int, Int>,
    private val burnedSub: Map<Int, Int>,
    private val sidecarSub: Map<Int, Int>,
    private val aspectNote: MutableState<String?>,
) : Player.Listener {

    override fun onRenderedFirstFrame() {
        // Première image affichée : on remet le compteur du garde-fou à zéro.
        firstFrame.value = true
        // A reset puts the enforcer back into its fast 400 ms cycles.
        ticks.element = 0
    }

    override fun onVideoSizeChanged(size: VideoSize) {
        // Ignores zero sizes, which would also divide by zero below.
        if (size.width <= 0 || size.height <= 0) return
        val par = size.pixelWidthHeightRatio
        val streamW = size.width
        val streamH = size.height
        val fixed = formatFix
        val current = player.currentMediaItemIndex
        val eff = effective(clips, reloadedUrl, frInStream, pickedSub, burnedSub, sidecarSub, current)
        val nativeAspect = streamW.toFloat() / streamH
        val filmAspect = eff?.sourceAspect ?: 0f
        // Flux converti dont l'aspect s'écarte de plus de 5 % de celui du film : on impose celui du film.
        val transcodeMismatch = eff != null && !eff.direct && filmAspect > 0f &&
            abs(nativeAspect - filmAspect) / filmAspect > 0.05f
        // Image d'au moins 1920 de large dont les pixels ne sont pas carrés.
        val anamorph = streamW >= 1920 && abs(par - 1f) > 0.1f
        val rationale = if (eff != null && !eff.direct) "Flux converti par le serveur · " else "Lecture directe · "
        val resolution =
            "image ${size.width}×${size.height}, pixels ${
                "%.2f".format(par)
            }" + (if (filmAspect > 0f) ", film ${
                "%.2f".format(filmAspect)
            }:1" else "") + (if (!fixed) " · correction désactivée" else if (!transcodeMismatch && !anamorph) " · correction activée" else " (proportions corrigées)")
        aspectNote.value = rationale + resolution
        // Nouvelle vidéo/piste : on RE-VERROUILLE l'aspect (abandonne l'ancien zoom).
        locked[0] = if (!fixed) 0f else if (transcodeMismatch) filmAspect else if (!anamorph) nativeAspect * par else nativeAspect
        ticks.element = 0 // relance le garde-fou pour réappliquer
    }
}
