package tv.soldefen.ui.player

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readText(state: MutableState<String>): String = state.value
private fun readLabel(state: MutableState<String>): String = state.value
private fun readInt(state: MutableIntState): Int = state.intValue
private fun readLong(state: MutableLongState): Long = state.longValue

// Applies the per-clip reloaded URL, French mux and subtitle choices to the clip.
fun effective(
    clips: List<ClipPlay>,
    versions: Map<Int, String>,
    burnMux: Set<Int>,
    subPicks: Map<Int, Int>,
    burnPicks: Map<Int, Int>,
    externalPicks: Map<Int, Int>,
    index: Int
): ClipPlay? {
    val clip = clips.getOrNull(index) ?: return null
    val version = versions[index]
    val v = when {
        // A reloaded URL wins over the French mux. Audio is tagged "fr" only when that URL is the
        // clip's frUrl, and direct play is turned off.
        version != null ->
            clip.copy(
                url = version,
                audioLanguage = if (version == clip.frUrl) "fr" else "",
                directPlay = false,
                audioCodec = "",
            )
        index in burnMux -> clip.copy(audioLanguage = "fr", audioCodec = clip.frCodec)
        else -> clip
    }
    // With no subtitle pick, the clip keeps its own subtitle fields.
    val pickedSub = subPicks[index] ?: return v
    val sub = clip.subs.firstOrNull { it.id == pickedSub }
    // A burn-in pick above zero, a pick of 0, or an id the clip does not list all turn subtitles
    // off on the stream. Any audio override already applied is kept.
    return if (pickedSub == 0 || sub == null || (burnPicks[index] ?: 0) > 0) {
        v.copy(
            subtitleMode = "off",
            subtitleUrl = "",
        )
    } else {
        v.copy(
            subtitleLanguage = sub.language,
            subtitleMode = if (sub.forced) "forced" else "full",
            subtitleCodec = sub.codec,
            subtitleUrl = if (externalPicks[index] == pickedSub) sub.url else "",
        )
    }
}


internal fun readChange(state: MutableState<PendingChange?>): PendingChange? = state.value

// Tag shown for the audio: chosen stream, then French mux, then the playing track, then the clip's own language.
internal fun refreshAudioTag(
    player: ExoPlayer,
    clips: List<ClipPlay>,
    versions: Map<Int, Int>,
    burnMux: Set<Int>,
    versionUrls: Map<Int, String>,
    language: MutableState<String>,
) {
    val index = player.currentMediaItemIndex
    val clip = clips.getOrNull(index)
    val chosenStream = versions[index]
    val versionTag = when {
        chosenStream == null -> null
        // A stream id of 0 or below never counts as the French stream.
        clip != null && chosenStream == clip.frStreamId && chosenStream > 0 -> "fr"
        else -> clip?.audios?.firstOrNull { it.id == chosenStream }?.language
    }
    val burnTag = if (clip != null &&
        (index in burnMux || (clip.frUrl.isNotBlank() && versionUrls[index] == clip.frUrl))
    ) "fr" else null
    val plexTag = player.currentTracks.groups.firstNotNullOfOrNull { group ->
        if (group.type == C.TRACK_TYPE_AUDIO) {
            (0 until group.length).firstOrNull(group::isTrackSelected)?.let { group.getTrackFormat(it).language }
        } else {
            null
        }
    }
    val tag = langTag(versionTag).ifBlank { langTag(burnTag) }.ifBlank {
        langTag(plexTag).ifBlank { langTag(clip?.audioLanguage) }
    }
    setLanguageTag(language, tag.ifBlank { "FR" })
}


internal fun readSelection(state: MutableState<Int?>): Int? = state.value

internal fun readLanguage(state: MutableState<String>): String = state.value

internal fun relaunch(
    player: ExoPlayer,
    clips: List<ClipPlay>,
    versionUrls: MutableMap<Int, String>,
    switchWindow: IntArray,
    notice: MutableState<String>,
    index: Int,
    url: String,
    what: String,
    resumeAt: Long = player.currentPosition,
) {
    val mediaId = clips.getOrNull(index)?.ratingKey.orEmpty()
    versionUrls[index] = url
    // Clears the recorded switch before the new item is loaded.
    switchWindow.let { it[0] = -1; it[1] = 0 }
    setNotice(notice, what)
    val newItem = MediaItem.Builder()
        .setUri(url)
        .setMediaId(mediaId)
        .setMimeType(MimeTypes.APPLICATION_M3U8)
        .build()
    player.replaceMediaItem(index, newItem)
    // Seeks after the replace so the new item starts at resumeAt. The default is the position at
    // call time.
    player.seekTo(index, resumeAt)
    player.prepare()
    player.playWhenReady = true
}

internal fun audioUrl(
    versions: Map<Int, Int>,
    switchWindow: MutableMap<Int, Int>,
    index: Int,
    clip: ClipPlay,
    resume: Int,
    fallback: String,
): String {
    val versionId = versions[index]
    val streamFor = clip.streamFor
    if (versionId == null || streamFor == null) return fallback
    // Recorded only when a stream URL is built. Otherwise the fallback is returned and nothing is
    // recorded.
    switchWindow[index] = versionId
    return streamFor(resume, versionId)
}

private fun selectedAudioLanguage(player: ExoPlayer): String {
    for (group in player.currentTracks.groups) {
        if (group.type != C.TRACK_TYPE_AUDIO) continue
        val index = (0 until group.length).firstOrNull(group::isTrackSelected) ?: continue
        // A selected track with no language is skipped, and the next audio group is tried.
        group.getTrackFormat(index).language?.let { return it }
    }
    return ""
}

internal fun failChange(
    clips: List<ClipPlay>,
    versions: MutableMap<Int, Int>,
    subPicks: MutableMap<Int, Int>,
    burnPicks: MutableMap<Int, Int>,
    versionUrls: MutableMap<Int, String>,
    scope: CoroutineScope,
    change: MutableState<PendingChange?>,
    loading: MutableState<Boolean>,
    status: MutableState<String>,
    player: ExoPlayer,
    burnMux: Set<Int>,
    language: MutableState<String>,
    notice: MutableState<String>,
    keep: suspend (clip: ClipPlay, audio: Int, url: String) -> Unit,
    keepSub: suspend (clip: ClipPlay, sub: Int) -> Unit,
    switchWindow: IntArray,
    why: String,
) {
    // Returns when no change is pending, so a second failure report for the same change does
    // nothing.
    val pending = readChange(change) ?: return
    setChange(change, null)
    writeFlag(loading, false)
    // Whole seconds with integer division: 2500 ms gives 2 s.
    val secs = (SystemClock.elapsedRealtime() - pending.startedAt) / 1000
    setStatus(status, "${pending.what} · ÉCHEC ($why) après $secs s")
    // The status is still set when the index no longer matches a clip. Only the rollback is
    // skipped.
    val clip = clips.getOrNull(pending.index) ?: return
    // A null previous value removes the entry instead of storing null, so the clip falls back to
    // its defaults.
    if (pending.prevAudio != null) versions[pending.index] = pending.prevAudio else versions.remove(pending.index)
    if (pending.prevSub != null) subPicks[pending.index] = pending.prevSub else subPicks.remove(pending.index)
    if (pending.prevBurn != null) burnPicks[pending.index] = pending.prevBurn else burnPicks.remove(pending.index)
    refreshAudioTag(player, clips, versions, burnMux, versionUrls, language)
    val failure = "Impossible en transcodant. Veuillez choisir vos préférences sur la page de présentation."
    setNotice(notice, failure)
    val resumeUrl = versionUrls[pending.index] ?: clip.url
    scope.launch {
        // Each save is wrapped on its own, so a failed save never stops the other save or the
        // relaunch. -1 is passed when there was no earlier audio choice.
        runCatching { keep(clip, pending.prevAudio ?: -1, resumeUrl) }
        runCatching { keepSub(clip, pending.prevSub ?: clip.subStart) }
        // Uses the pre-change URL and position, which also puts prevUrl back into versionUrls.
        // resumeUrl was read before this, so keep gets the URL that was active when the failure
        // happened.
        relaunch(player, clips, versionUrls, switchWindow, notice, pending.index, pending.prevUrl, failure, pending.position)
    }
}
