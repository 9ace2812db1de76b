package tv.soldefen.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import io.github.solrivo.libmpvkt.MpvCommands
import io.github.solrivo.libmpvkt.MpvProperties
import io.github.solrivo.libmpvkt.TrackSelection
import io.github.solrivo.libmpvkt.TrackType
import io.github.solrivo.libmpvkt.getOrNull
import io.github.solrivo.libmpvkt.view.MpvView
import tv.soldefen.plex.preroll.ClipKind

private fun getMessage(message: MutableState<String>) = message.value

fun isPanelOpen(panelOpen: MutableState<Boolean>) = panelOpen.value

fun setPanelOpen(panelOpen: MutableState<Boolean>, open: Boolean) {
    panelOpen.value = open
}

fun setSubPanelOpen(subPanelOpen: MutableState<Boolean>, open: Boolean) {
    subPanelOpen.value = open
}

fun isSubPanelOpen(subPanelOpen: MutableState<Boolean>) = subPanelOpen.value

fun getAudioIndex(audioIndex: MutableIntState) = audioIndex.intValue

private fun isSeekPending(seekPending: MutableState<Boolean>) = seekPending.value

private fun setSeekPending(seekPending: MutableState<Boolean>, pending: Boolean) {
    seekPending.value = pending
}

fun getRevealCount(revealCount: MutableIntState) = revealCount.intValue

private fun getPosition(position: MutableLongState) = position.longValue

private fun getDuration(duration: MutableLongState) = duration.longValue

private fun getTrackIndex(trackIndex: MutableIntState) = trackIndex.intValue

private fun getSubIndex(subIndex: MutableIntState) = subIndex.intValue

private fun getResumeMs(resumeMs: MutableLongState) = resumeMs.longValue

private fun isLoaded(loaded: MutableState<Boolean>) = loaded.value

private fun setLoaded(loaded: MutableState<Boolean>, value: Boolean) {
    loaded.value = value
}

private fun getError(error: MutableState<String?>) = error.value

fun getClipIndex(clipIndex: MutableIntState) = clipIndex.intValue

fun isStarted(started: MutableState<Boolean>) = started.value

fun setStarted(started: MutableState<Boolean>, value: Boolean) {
    started.value = value
}

fun getView(view: MutableState<MpvView?>) = view.value

// Tant que l'état est vrai, un retour le remet à faux et est consommé.
private fun disposeOnLeave(
    onRelease: ((() -> Boolean)?) -> Unit,
    disposed: MutableState<Boolean>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Registers a back handler that is consumed only while the flag is true, and clears the flag
    // in the same step, so one back press closes once and the next passes through.
    onRelease { if (disposed.value) { disposed.value = false; true } else false }
    // Unregisters the handler when the effect leaves composition, so no stale flag keeps
    // swallowing back presses.
    return scope.onDispose { onRelease(null) }
}

fun getTitle(title: MutableState<String>) = title.value

fun getSeekTarget(seekTarget: MutableState<Long>) = seekTarget.value

private fun setSeekTarget(seekTarget: MutableState<Long>, value: Long) {
    seekTarget.value = value
}

fun getLastPosition(lastPosition: MutableState<Long>) = lastPosition.value

private fun setLastPosition(lastPosition: MutableState<Long>, value: Long) {
    lastPosition.value = value
}

fun reveal(controlsVisible: MutableState<Boolean>, revealCount: MutableIntState) {
    controlsVisible.value = true
    setRevealCount(revealCount, getRevealCount(revealCount) + 1)
}

/** FR — pendant le film, force explicitement la piste de doublage française. */
private fun forceFrench(
    clips: List<ClipPlay>,
    audioOverride: SnapshotStateMap<Int, Int>,
    onPlay: (ClipPlay) -> Unit,
    view: MutableState<MpvView?>,
    toast: MutableState<String>,
) {
    val mpv = getView(view)?.mpv ?: return
    val idx0 = mpv.get(MpvProperties.playlistPos).getOrNull()?.toInt() ?: 0
    val clip = clips.getOrNull(idx0) ?: return
    if (clip.kind != ClipKind.FEATURE) {
        setMessage(toast, "Le bouton FR agit pendant le film")
        return
    }
    // A French track flagged default is preferred; otherwise the first French audio track is used.
    val pick = mpv.get(MpvProperties.trackList).getOrNull().orEmpty()
        .filter { it.type == TrackType.Audio }
        .let { tracks ->
            tracks.firstOrNull { sameLanguage(it.lang, "fr") && it.isDefault }
                ?: tracks.firstOrNull { sameLanguage(it.lang, "fr") }
        }
    if (pick == null) {
        setMessage(toast, "Aucune piste française dans ce flux")
        return
    }
    mpv.command(MpvCommands.set(MpvProperties.aid, TrackSelection.Id(pick.id)))
    // The override is recorded only for a positive stream id.
    if (clip.frStreamId > 0) audioOverride[idx0] = clip.frStreamId
    setMessage(toast, "Audio : français")
    onPlay(clip)
}

/** Ouvre le menu des pistes audio du film, positionné sur la piste courante. */
private fun openAudioMenu(
    clips: List<ClipPlay>,
    audioOverride: SnapshotStateMap<Int, Int>,
    subsOff: MutableState<Boolean>,
    view: MutableState<MpvView?>,
    clipIndex: MutableIntState,
    toast: MutableState<String>,
    audioIndex: MutableIntState,
    started: MutableState<Boolean>,
    panelOpen: MutableState<Boolean>,
) {
    // Falls back to clipIndex when mpv or its playlist position is unavailable; the other handlers
    // fall back to 0 instead.
    val idx = view.value?.mpv?.get(MpvProperties.playlistPos)?.getOrNull()?.toInt() ?: clipIndex.intValue
    val clip = clips.getOrNull(idx) ?: return
    if (clip.kind != ClipKind.FEATURE || clip.audios.isEmpty()) {
        setMessage(toast, "Aucune piste audio à choisir")
        return
    }
    // A manual override wins over the track flagged as current.
    val current = audioOverride[idx] ?: clip.audios.firstOrNull { it.current }?.id
    // An unmatched id highlights the first entry instead of -1.
    val index = clip.audios.indexOfFirst { it.id == current }.coerceAtLeast(0)
    subsOff.value = false
    audioIndex.intValue = index
    started.value = true
    panelOpen.value = true
}

/** Applique le choix du panneau audio via la piste MPV correspondante. */
fun chooseAudio(
    clips: List<ClipPlay>,
    audioOverride: SnapshotStateMap<Int, Int>,
    onPlay: (ClipPlay) -> Unit,
    panelOpen: MutableState<Boolean>,
    view: MutableState<MpvView?>,
    toast: MutableState<String>,
    index: Int,
) {
    // The panel is closed first so every early return below still leaves it closed.
    panelOpen.value = false
    val mpv = view.value?.mpv ?: return
    val idx = mpv.get(MpvProperties.playlistPos).getOrNull()?.toInt() ?: 0
    val clip = clips.getOrNull(idx) ?: return
    val chosen = clip.audios.getOrNull(index) ?: return
    val realTracks = mpv.get(MpvProperties.trackList).getOrNull().orEmpty()
        .filter { it.type == TrackType.Audio }
    // Tracks are matched by position, which assumes mpv lists audio tracks in the same order as
    // clip.audios; a count mismatch is refused rather than risk picking the wrong track.
    if (realTracks.size != clip.audios.size) {
        setMessage(toast, "Choix de piste impossible dans ce flux")
        return
    }
    // The index is in range here because chosen exists and both lists have the same size.
    mpv.command(MpvCommands.set(MpvProperties.aid, TrackSelection.Id(realTracks[index].id)))
    audioOverride[idx] = chosen.id
    setMessage(toast, "Audio : ${chosen.label}")
    onPlay(clip.copy(audioStart = chosen.id))
}

private fun subPosition(
    subOverrides: Map<Int, Int>,
    idx: Int,
    clip: ClipPlay,
): Int {
    // Sans surcharge manuelle, on retombe sur subStart.
    val defaultId = subOverrides[idx] ?: clip.subStart
    // An id of zero or below means no subtitles, which is slot 0.
    if (defaultId <= 0) return 0
    val pos = clip.subs.indexOfFirst { it.id == defaultId }
    // Slot 0 is "off", so list entries shift by one; with subs ids [11, 12] and id 12 the result
    // is 2. An unknown id falls back to off.
    return if (pos < 0) 0 else pos + 1
}

private fun subLabel(
    clip: ClipPlay,
    position: Int,
): String = when {
    // Slot 0 or below reads as off; a slot past the list end gives an empty label.
    position <= 0 -> "désactivés"
    else -> clip.subs.getOrNull(position - 1)?.label.orEmpty()
}
