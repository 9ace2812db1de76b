package tv.soldefen.ui.player

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.soldefen.plex.preroll.ClipKind

internal fun chooseAudio(
    player: ExoPlayer,
    clips: List<ClipPlay>,
    freeStream: Map<Int, String>,
    audioRefresh: MutableSet<Int>,
    effectiveAudio: MutableMap<Int, Int>,
    onClipChanged: (ClipPlay) -> Unit,
    audioMenuOpen: MutableState<Boolean>,
    audioTag: MutableState<String>,
    subMessage: MutableState<String>,
    switchedSub: MutableMap<Int, Int>,
    audioBoosted: MutableMap<Int, Int>,
    scope: CoroutineScope,
    sidecarPending: MutableState<String?>,
    sidecarLoading: MutableState<Boolean>,
    onSidecarLoaded: suspend (ClipPlay, Int, Int, Long, String) -> Boolean,
    onStreamChanged: suspend (ClipPlay, Int, String) -> Unit,
    onSubtitleChosen: suspend (ClipPlay, Int) -> Unit,
    sidecarReload: IntArray,
    pendingChange: MutableState<PendingChange?>,
    choice: Int,
) {
    val index = player.currentMediaItemIndex
    // An out-of-range item index or choice returns before the menu flag is reset, so the menu
    // stays open.
    val clip = clips.getOrNull(index) ?: return
    val audio = clip.audios.getOrNull(choice) ?: return
    setFlag(audioMenuOpen, false)

    val audioGroups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
    // Flux direct dont chaque piste audio est exposée : on bascule la piste sans relance.
    if (freeStream[index] == null && clip.direct && audioGroups.size == clip.audios.size &&
        audioGroups[choice].isTrackSupported(0)
    ) {
        // Audio overrides are cleared and the audio type is re-enabled first, so the new override
        // is the only one left and takes effect even if audio was disabled before.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .setOverrideForType(TrackSelectionOverride(audioGroups[choice].mediaTrackGroup, listOf(0)))
            .build()
        audioRefresh.remove(index)
        effectiveAudio[index] = audio.id
        refreshAudioTag(player, clips, effectiveAudio, audioRefresh, freeStream, audioTag)
        setStatus(subMessage, "Audio : ${audio.label}")
        onClipChanged(clip.copy(audioStart = audio.id))
        return
    }

    // With a free stream, the selected URL is compared. Otherwise the current clip URL is searched
    // for this audio's audioStreamID parameter.
    val alreadyOn = if (freeStream[index] != null) {
        freeStream[index] == audio.url
    } else {
        clip.url.contains("audioStreamID=${audio.id}")
    }
    if (alreadyOn) {
        setStatus(subMessage, "Déjà sur cette piste")
        return
    }

    audioRefresh.remove(index)
    val url = audioUrl(switchedSub, audioBoosted, index, clip, audio.id, audio.url)
    syncedRelaunch(
        player, freeStream, effectiveAudio, switchedSub, audioBoosted, scope, subMessage,
        sidecarPending, sidecarLoading, onSidecarLoaded, onStreamChanged, onSubtitleChosen,
        clips, sidecarReload, pendingChange,
        index, clip, url,
        "Audio : ${audio.label}…", audio.id, audio.language, "audio → ${audio.label} (#${audio.id})",
    )
    // The choice is recorded right after the relaunch call is made, without waiting for that call
    // to report success.
    effectiveAudio[index] = audio.id
    refreshAudioTag(player, clips, effectiveAudio, audioRefresh, freeStream, audioTag)
}

// Identifiant du sous-titre courant : le choix mémorisé, sinon celui de départ du clip.
private fun subId(switchedSub: Map<Int, Int>, index: Int, clip: ClipPlay): Int =
    switchedSub[index] ?: clip.subStart

private fun subPosition(switchedSub: Map<Int, Int>, index: Int, player: ClipPlay): Int {
    val sub = subId(switchedSub, index, player)
    if (sub <= 0) return 0
    // An id missing from subs gives -1 here, which becomes 0, so it reads as disabled. For
    // example, with sub ids [12, 15], id 15 gives position 2.
    val position = player.subs.indexOfFirst { it.id == sub }
    return position + 1
}

private fun subLabel(player: ClipPlay, position: Int): String {
    // Positions are 1-based with 0 meaning none. A position past the end yields an empty label.
    return if (position <= 0) "désactivés"
    else player.subs.getOrNull(position - 1)?.label.orEmpty()
}


private fun reloadWithSidecar(
    player: ExoPlayer, sidecarReload: IntArray, index: Int, clip: ClipPlay, choice: SubChoice,
) {
    // The position is captured before the item is replaced, so the seek resumes at the same point.
    val at = player.currentPosition
    sidecarReload[0] = -1; sidecarReload[1] = 0
    val item = MediaItem.Builder().setUri(clip.url).setMediaId(clip.ratingKey).apply {
        // The HLS type is set explicitly whenever the URL contains .m3u8, even if that text is not
        // at the end of the path.
        if (clip.url.contains(".m3u8")) setMimeType(MimeTypes.APPLICATION_M3U8)
    }.setSubtitleConfigurations(
        listOf(
            MediaItem.SubtitleConfiguration.Builder(Uri.parse(choice.url))
                .setMimeType(subtitleMime(choice.codec))
                .setLanguage(choice.language.ifBlank { "fr" })
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .build(),
        )
    ).build()
    // The item is replaced at the same index, then seeked to by both index and position before
    // playback restarts.
    player.replaceMediaItem(index, item)
    player.seekTo(index, at)
    player.prepare(); player.playWhenReady = true
}

internal fun chooseSub(
    player: ExoPlayer,
    clips: List<ClipPlay>,
    freeStream: Map<Int, String>,
    switchedSub: MutableMap<Int, Int>,
    switchedAudio: MutableMap<Int, Int>,
    scope: CoroutineScope,
    audioBoosted: MutableMap<Int, Int>,
    effectiveAudio: MutableMap<Int, Int>,
    subMessage: MutableState<String>,
    onSubtitleChosen: suspend (ClipPlay, Int) -> Unit,
    sidecarReload: IntArray,
    sidecarPending: MutableState<String?>,
    sidecarLoading: MutableState<Boolean>,
    onSidecarLoaded: suspend (ClipPlay, Int, Int, Long, String) -> Boolean,
    onStreamChanged: suspend (ClipPlay, Int, String) -> Unit,
    pendingChange: MutableState<PendingChange?>,
    choice: Int,
) {
    val sourcePlayer = player
    val index = sourcePlayer.currentMediaItemIndex

    val clip = clips.getOrNull(index) ?: return
    // Seul un film qui propose des sous-titres permet d'en choisir.
    if (clip.kind != ClipKind.FEATURE || clip.subs.isEmpty()) {
        setStatus(subMessage, "Aucun sous-titre à choisir")
        return
    }
    // 0 = désactivés, 1 = première piste, 2 = deuxième piste, etc.
    val sub = if (choice <= 0) null else clip.subs.getOrNull(choice - 1)
    val newId = sub?.id ?: 0
    // newId is 0 when subtitles are turned off, so turning them off twice is also caught here.
    if (newId == subId(switchedSub, index, clip)) {
        setStatus(subMessage, "Sous-titres déjà sur : ${subLabel(clip, choice)}")
        return
    }
    val targetLabel = subLabel(clip, choice)
    val directStream = clip.direct && freeStream[index] == null
    // Flux direct : choix immédiat dans une piste ExoPlayer, sans relance.
    // Un sous-titre doté d'une URL externe recharge le même flux,
    // avec l'URL du sous-titre donnée au lecteur en sidecar.
    if (directStream && sub == null) {
        // Storing 0 marks subtitles as explicitly off, as opposed to falling back to
        // clip.subStart.
        switchedSub[index] = 0
        switchedAudio.remove(index)

        val params = sourcePlayer.trackSelectionParameters
        sourcePlayer.trackSelectionParameters = params.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()

        scope.launch { onSubtitleChosen(clip, 0) }
        setStatus(subMessage, "Sous-titres : désactivés")
        return
    }

    if (directStream && sub != null && sub.url.isNotBlank()) {
        switchedSub[index] = newId
        switchedAudio[index] = newId
        audioBoosted[index] = 0
        setStatus(subMessage, "Sous-titres : $targetLabel…")
        scope.launch { onSubtitleChosen(clip, newId) }
        reloadWithSidecar(sourcePlayer, sidecarReload, index, clip, sub)
        return
    }

    // Piste intégrée : même langue et même drapeau « forcé », de même codec si possible.
    val track = if (directStream && sub != null) {
        // The first pass also requires a matching codec. The second pass accepts any codec with
        // the same language and forced flag.
        pickTrack(sourcePlayer, C.TRACK_TYPE_TEXT) {
            val forced = it.selectionFlags and C.SELECTION_FLAG_FORCED != 0
            sameLanguage(it.language, sub.language) && forced == sub.forced && sameCodec(it, sub.codec)
        } ?: pickTrack(sourcePlayer, C.TRACK_TYPE_TEXT) {
            val forced = it.selectionFlags and C.SELECTION_FLAG_FORCED != 0
            sameLanguage(it.language, sub.language) && forced == sub.forced
        }
    } else {
        null
    }
    if (track != null) {
        switchedSub[index] = newId
        switchedAudio.remove(index)

        sourcePlayer.trackSelectionParameters = sourcePlayer.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setOverrideForType(TrackSelectionOverride(track.group, listOf(track.index)))
            .build()

        scope.launch { onSubtitleChosen(clip, newId) }
        setStatus(subMessage, "Sous-titres : $targetLabel")
        return
    }

    // Without streamFor there is no way to request another subtitle track from the server, so the
    // choice is abandoned.
    val makeStream = clip.streamFor ?: run {
        setStatus(subMessage, "Choix de sous-titres impossible dans ce flux")
        return
    }

    // The stream is rebuilt with the audio track currently in use, falling back to the clip's
    // starting audio.
    val partAudio = effectiveAudio[index] ?: clip.audioStart
    val message = if (sub == null) "Sous-titres : désactivés…" else "Sous-titres : $targetLabel…"
    val entry = "sous-titres → ${if (sub == null) "aucun" else targetLabel} (#$newId)"

    // Sinon on relance le flux en demandant cette piste avec la piste audio mémorisée.
    syncedRelaunch(
        sourcePlayer, freeStream, effectiveAudio, switchedSub, audioBoosted, scope, subMessage,
        sidecarPending, sidecarLoading, onSidecarLoaded, onStreamChanged, onSubtitleChosen,
        clips, sidecarReload, pendingChange,
        index, clip, makeStream(partAudio, newId),
        message, -1, "", entry, newId,
    )
    // On mémorise le nouveau choix de sous-titres.
    switchedSub[index] = newId
    audioBoosted[index] = newId
    switchedAudio.remove(index)
}
