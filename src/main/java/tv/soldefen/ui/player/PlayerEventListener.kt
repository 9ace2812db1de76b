package tv.soldefen.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.soldefen.plex.preroll.ClipKind

/**
 * Pilote la lecture attaché au lecteur : bascule les pistes, signale les erreurs
 * et suit les transitions, fins de lecture et changements d'état.
 * @param clips la file de lecture
 * @param player le lecteur de la séance
 * @param selection état de sélection des pistes (index traité + essais)
 * @param pickedAudio piste audio choisie par clip
 * @param frInStream pistes audio françaises déjà dans le conteneur
 * @param reloadedUrl URL rechargée par clip
 * @param audioTag étiquette de fiabilité audio
 * @param status message d'état de lecture
 * @param pickedSub sous-titre intégré choisi par clip
 * @param burnedSub sous-titre incrusté choisi par clip
 * @param sidecarSub sous-titre externe choisi par clip
 * @param firstFrame première image déjà affichée
 * @param scope portée de coroutines de la vue
 * @param compat mode de compatibilité déjà actif
 * @param onCompat active le mode de compatibilité
 * @param lastError dernière erreur de lecture
 * @param retries nombre de relances après un 404
 * @param lastChange dernier changement demandé
 * @param pending changement de piste en attente de confirmation
 * @param switching bascule en cours
 * @param notice message bref orienté utilisateur
 * @param onTrackSync synchronise un changement de piste
 * @param onSubtitleChosen synchronise un sous-titre choisi
 * @param onExit sort de la lecture
 * @param onProgress remonte la progression au serveur
 * @param playing état en lecture
 */
internal class PlayerEventListener(
    private val clips: List<ClipPlay>,
    private val player: ExoPlayer,
    private val selection: IntArray,
    private val pickedAudio: MutableMap<Int, Int>,
    private val frInStream: MutableSet<Int>,
    private val reloadedUrl: MutableMap<Int, String>,
    private val audioTag: MutableState<String>,
    private val status: MutableState<String>,
    private val pickedSub: MutableMap<Int, Int>,
    private val burnedSub: MutableMap<Int, Int>,
    private val sidecarSub: MutableMap<Int, Int>,
    private val firstFrame: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val compat: Boolean,
    private val onCompat: () -> Unit,
    private val lastError: MutableState<String>,
    private val retries: MutableIntState,
    private val lastChange: MutableState<String>,
    private val pending: MutableState<PendingChange?>,
    private val switching: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val onTrackSync: suspend (ClipPlay, Int, String) -> Unit,
    private val onSubtitleChosen: suspend (ClipPlay, Int) -> Unit,
    private val onExit: () -> Unit,
    private val onProgress: (ratingKey: String, state: String, timeMs: Long, totalMs: Long) -> Unit,
    private val playing: MutableState<Boolean>,
) : Player.Listener {

    /**
     * A new item starts track selection over. selection[0] holds the last index whose tracks were
     * applied, and selection[1] counts attempts for the current item.
     */
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        refreshAudioTag(player, clips, pickedAudio, frInStream, reloadedUrl, audioTag)
        status.value = clips.getOrNull(player.currentMediaItemIndex)?.label.orEmpty()
        // -1 matches no item index, so the next onTracksChanged is not skipped as already handled.
        selection[0] = -1
        selection[1] = 0
    }

    override fun onTracksChanged(tracks: Tracks) {
        refreshAudioTag(player, clips, pickedAudio, frInStream, reloadedUrl, audioTag)
        val index = player.currentMediaItemIndex
        val clip = effective(clips, reloadedUrl, frInStream, pickedSub, burnedSub, sidecarSub, index) ?: return
        // Tracks are applied once per item. Later track changes, including those applyTracks
        // itself causes, leave the choice as it is.
        if (selection[0] == index) return
        selection[1]++ // essai de cet item
        if (!exoTracksReady(tracks, clip) && selection[1] < 4) return // pistes pas encore exposées
        // A failure here still marks the index as handled, so applyTracks is not retried on every
        // later track change.
        runCatching { applyTracks(player, clip) }
        selection[0] = index
        selection[1] = 0
    }

    override fun onPlayerError(error: PlaybackException) {
        // Cause réelle remontée jusqu'à l'exception : c'est elle qui dit pourquoi
        // (404 sur un segment = le serveur n'a pas fini de produire, par ex.).
        val http = generateSequence<Throwable>(error) { it.cause }
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .firstOrNull()
        // Only the URI path is shown, so the query string is left out of the message.
        val detail = if (http != null) " · refus HTTP ${http.responseCode} sur ${http.dataSpec.uri.path}" else ""
        lastError.value = "${error.errorCodeName} ${error.message.orEmpty().take(60)}$detail"

        // Segment pas encore prêt sur le film (404 avant la première image) : ce n'est pas un
        // format qui ne passe pas, donc on patiente et on relance au lieu de changer de flux.
        val here = clips.getOrNull(player.currentMediaItemIndex)
        // The retry count is not reset here. After five 404 retries, a 6th 404 falls through to
        // the handling below. A 404 after the first frame also skips the retry.
        if (http != null && http.responseCode == 404 && here?.kind == ClipKind.FEATURE
            && !firstFrame.value && retries.intValue < 5
        ) {
            retries.intValue++
            lastChange.value = "nouvelle tentative ${retries.intValue}/5 après refus 404 (le serveur n'a pas encore ce segment)"
            scope.launch { retryPlayback(player) }
            return
        }

        // If a track change is awaiting confirmation, the error is charged to that change. It is
        // not used to switch streams or skip the clip.
        if (pending.value != null) {
            failChange(
                clips, pickedAudio, pickedSub, burnedSub, reloadedUrl, scope, pending, switching,
                lastChange, player, frInStream, audioTag, notice, onTrackSync, onSubtitleChosen,
                selection, "erreur ${error.errorCodeName}",
            )
            return
        }
        val clip = clips.getOrNull(player.currentMediaItemIndex) ?: return
        // Erreurs de décodage ou de sortie audio : remédiables par un autre format.
        val transcodable = error.errorCode in setOf(
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
            5001,
            5002,
        )
        // Compat mode is requested only once. Once it is active, a feature error gets no action
        // here, and neither does a non-transcodable one. A bonus with nothing after it is also
        // left as is.
        if (clip.kind == ClipKind.FEATURE && !compat && transcodable) {
            // Ce format ne passe pas → on recharge ce film en mode compatible au lieu d'avancer.
            onCompat()
        } else if (clip.kind != ClipKind.FEATURE && player.hasNextMediaItem()) {
            // Le bonus n'est pas lisible : on le saute et le film continue.
            notice.value = "Bonus non lu, le film continue"
            // After an error the player is idle, so prepare() is needed before playback can resume
            // on the next item.
            player.seekToNextMediaItem(); player.prepare(); player.playWhenReady = true
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState != Player.STATE_ENDED) return
        // Fin du film : on rend la main si le clip joué maintenant le demande et que rien ne suit.
        val current = clips.getOrNull(player.currentMediaItemIndex) ?: return
        // If the feature ends with closeOnEnd false, or with an item still queued, the player
        // stays on screen.
        if (current.kind == ClipKind.FEATURE && current.closeOnEnd && !player.hasNextMediaItem()) {
            onExit()
        }
    }

    override fun onIsPlayingChanged(nowPlaying: Boolean) {
        playing.value = nowPlaying
        val clip = clips.getOrNull(player.currentMediaItemIndex) ?: return
        if (clip.kind == ClipKind.FEATURE) {
            // Only the feature reports progress, so bonuses never send a playing or paused state
            // to the server.
            onProgress(clip.ratingKey, if (nowPlaying) "playing" else "paused", player.currentPosition, player.duration)
        }
    }
}
