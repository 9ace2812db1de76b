package tv.soldefen.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.analytics.AnalyticsListener
import kotlin.jvm.internal.Ref

/**
 * Écoute analytique du lecteur : suit le débit estimé, le décodeur vidéo et les états de
 * lecture pour alimenter les compteurs de diagnostic.
 * @param bitsPerSecond compteur de débit estimé en bits par seconde
 * @param decoderNameState nom du décodeur vidéo actuellement actif
 * @param wasReady indique si la lecture était prête au moment du dernier état suivi
 * @param rebuffers compteur de reprises de tampon pendant la lecture
 */
class PlayerStatsListener(
    private val bitsPerSecond: MutableLongState,
    private val decoderNameState: MutableState<String?>,
    private val wasReady: Ref.BooleanRef,
    private val rebuffers: MutableIntState,
) : AnalyticsListener {

    override fun onBandwidthEstimate(eventTime: AnalyticsListener.EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long,) {
        // Each estimate overwrites the last one, so the counter shows the latest value, not an
        // average.
        bitsPerSecond.longValue = bitrateEstimate
    }

    // Décodeur retenu pour la vidéo (preuve observable du matériel).
    override fun onVideoDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long,) {
        diagDecoder(decoderNameState, decoderName)
    }

    override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, state: Int) {
        // Un rebuffer = la lecture était prête et retombe en BUFFERING.
        // Mesure de diagnostic seulement, jamais dans le contrôle de lecture.
        if (state == Player.STATE_READY) wasReady.element = true
        // wasReady is cleared so that one READY-to-BUFFERING drop counts once. Buffering before
        // the first READY, such as startup, is never counted.
        if (state == Player.STATE_BUFFERING && wasReady.element) {
            wasReady.element = false
            rebuffers.intValue = rebuffers.intValue + 1
        }
    }
}
