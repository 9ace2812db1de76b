package tv.soldefen.ui.player

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.soldefen.plex.preroll.ClipKind

private fun PlayerScreenSyncedRelaunch(
    player: ExoPlayer,
    chosenAudio: MutableMap<Int, String>,
    audioStart: MutableMap<Int, Int>,
    subStart: Map<Int, Int>,
    decodeStart: Map<Int, Int>,
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
    playbackState: MutableState<String>,
    playerTransitioning: MutableState<Boolean>,
    onSyncedTrackSelection: suspend (ClipPlay, Int, Int, Long, String) -> Boolean,
    onTrackSelectionResolved: suspend (ClipPlay, Int, String) -> Unit,
    onDefaultSubtitleResolved: suspend (ClipPlay, Int) -> Unit,
    queue: List<ClipPlay>,
    selection: IntArray,
    pending: MutableState<PendingChange?>,
    index: Int,
    clip: ClipPlay,
    newUrl: String,
    resumeMsg: String,
    newAudioId: Int,
    audioTag: String,
    restoreTag: String,
    newSubId: Int? = null,
) {
    // Read before pause() so the reload resumes where playback was.
    val pos = player.currentPosition
    val oldUrl = chosenAudio[index] ?: clip.url
    // Snapshot of the state before the change (old URL and start ids), taken before anything is
    // mutated so it can be restored later.
    val change = PendingChange(
        index, restoreTag, lang2(audioTag), pos,
        oldUrl, audioStart[index], subStart[index], decodeStart[index],
        SystemClock.elapsedRealtime()
    )
    PlayerScreenLambda15(errorMessage, resumeMsg)
    PlayerScreenLambda21(playbackState, restoreTag + " · en cours…")
    player.pause()
    PlayerScreenLambda36(playerTransitioning, true)
    // A newAudioId of zero or less keeps the current audio start, then the clip's default.
    val targetAudio = if (newAudioId > 0) newAudioId else audioStart[index] ?: clip.audioStart
    // A null newSubId keeps the subtitle already in effect.
    val targetSubtitle = newSubId ?: subStart[index] ?: clip.subStart
    scope.launch {
        // A thrown exception counts as a failed sync and takes the fallback path.
        val synced = runCatching {
            onSyncedTrackSelection(clip, targetAudio, targetSubtitle, pos, oldUrl)
        }.getOrDefault(false)
        if (synced) return@launch

        // The synced reload did not take: report the choice and fall back to a full relaunch.
        runCatching { onTrackSelectionResolved(clip, newAudioId, oldUrl) }
        if (newSubId != null) runCatching { onDefaultSubtitleResolved(clip, newSubId) }
        PlayerScreenRelaunch(player, queue, chosenAudio, selection, errorMessage, index, newUrl, resumeMsg, pos)
        // Pending is only recorded when the synced reload failed.
        PlayerScreenLambda18(pending, change)
    }
}

private fun PlayerScreenForceFrench(
    player: ExoPlayer,
    queue: List<ClipPlay>,
    chosenAudio: MutableMap<Int, String>,
    inStreamSwitch: MutableSet<Int>,
    audioStart: MutableMap<Int, Int>,
    onAudioSwitched: (ClipPlay) -> Unit,
    errorMessage: MutableState<String?>,
    audioLabel: MutableState<String>,
    subStart: Map<Int, Int>,
    decodeStart: Map<Int, Int>,
    scope: CoroutineScope,
    playbackState: MutableState<String>,
    playerTransitioning: MutableState<Boolean>,
    onSyncedTrackSelection: suspend (ClipPlay, Int, Int, Long, String) -> Boolean,
    onTrackSelectionResolved: suspend (ClipPlay, Int, String) -> Unit,
    onDefaultSubtitleResolved: suspend (ClipPlay, Int) -> Unit,
    selection: IntArray,
    pending: MutableState<PendingChange?>,
) {
    val idx = player.currentMediaItemIndex
    val cur = queue.getOrNull(idx) ?: return
    if (cur.kind != ClipKind.FEATURE) {
        PlayerScreenLambda15(errorMessage, "Le bouton FR agit pendant le film")
        return
    }
    // True when this clip already plays from a reloaded audio URL.
    val decoded = chosenAudio[idx] != null
    // A French track already in the stream is preferred over reloading from frUrl.
    val pick = pickTrack(player, C.TRACK_TYPE_AUDIO) { sameLanguage(it.language, "fr") }
    if (pick != null) {
        var alreadyFr = false
        for (g in player.currentTracks.groups) {
            if (g.type != C.TRACK_TYPE_AUDIO) continue
            for (t in 0 until g.length) {
                if (g.isTrackSelected(t) && sameLanguage(g.getTrackFormat(t).language, "fr")) { alreadyFr = true; break }
            }
            if (alreadyFr) break
        }
        // Overrides are rebuilt only when needed, so an already-French selection is left alone.
        if (!alreadyFr) {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .setOverrideForType(TrackSelectionOverride(pick.group, listOf(pick.index)))
                .build()
        }
        // A clip on a reloaded URL is not marked as switched in-stream.
        if (!decoded) inStreamSwitch.add(idx)
        audioStart[idx] = cur.frStreamId
        PlayerScreenRefreshAudioTag(player, queue, audioStart, inStreamSwitch, chosenAudio, audioLabel)
        PlayerScreenLambda15(errorMessage, if (!alreadyFr) "Audio : français" else "Audio déjà en français")
        if (!alreadyFr) {
            onAudioSwitched(cur)
        }
        return
    }
    if (cur.frUrl.isNotBlank() && cur.frStreamId > 0) {
        // Without a reloaded URL, the original URL may already request the French stream id.
        if (chosenAudio[idx] == cur.frUrl || (!decoded && cur.url.contains("audioStreamID=${cur.frStreamId}"))) {
            PlayerScreenLambda15(errorMessage, "Audio déjà en français")
            return
        }
        val url = PlayerScreenAudioUrl(subStart, decodeStart, idx, cur, cur.frStreamId, cur.frUrl)
        PlayerScreenSyncedRelaunch(
            player, chosenAudio, audioStart, subStart, decodeStart, scope,
            errorMessage, playbackState, playerTransitioning,
            onSyncedTrackSelection, onTrackSelectionResolved, onDefaultSubtitleResolved, queue, selection,
            pending, idx, cur, url, "Passage en français…",
            cur.frStreamId, "fr", "audio → FR (#${cur.frStreamId})"
        )
        // Must stay after the relaunch call: PlayerScreenSyncedRelaunch snapshots audioStart[idx]
        // into PendingChange, so writing first would lose the previous id.
        audioStart[idx] = cur.frStreamId
        PlayerScreenRefreshAudioTag(player, queue, audioStart, inStreamSwitch, chosenAudio, audioLabel)
        return
    }
    PlayerScreenLambda15(errorMessage, "Aucune piste française dans ce film")
}

private fun PlayerScreenOpenAudioMenu(
    player: ExoPlayer,
    queue: List<ClipPlay>,
    audioStart: Map<Int, Int>,
    pickerOpen: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    menuFocus: MutableIntState,
    menuPanel: MutableState<Boolean>,
    audioMenuOpen: MutableState<Boolean>,
) {
    val idx = player.currentMediaItemIndex
    val cur = queue.getOrNull(idx) ?: return
    if (cur.kind == ClipKind.FEATURE && cur.audios.isNotEmpty()) {
        // The recorded start id wins over the track flagged as current.
        val currentId = audioStart[idx]
            ?: cur.audios.firstOrNull { it.current }?.id
        // A missing or unknown id gives -1 from indexOfFirst, so focus falls back to the first
        // entry.
        menuFocus.intValue = cur.audios.indexOfFirst { it.id == currentId }.coerceAtLeast(0)
        pickerOpen.value = false
        PlayerScreenLambda76(menuPanel, true)
        PlayerScreenLambda92(audioMenuOpen, true)
    } else PlayerScreenLambda15(errorMessage, "Aucune piste audio à choisir")
}
