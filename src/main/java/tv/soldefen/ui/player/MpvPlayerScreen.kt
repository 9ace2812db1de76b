/*
 * Plays a list of clips through one mpv view, where playlist entry n is always clips[n] because
 * the first clip replaces the playlist and the rest are appended in order. Once the view exists, a
 * polling loop runs every 500 ms: it reads the playlist position, clock, size and pause state from
 * mpv, applies each clip's start seek and preferred tracks once its tracks are known, and reports
 * the film's progress through onProgress. Remote keys go through MpvPlayerScreenKeyHandler, and
 * touches go through the gesture modifier and the control row. These share one set of state
 * holders: controls visibility with its restart tick, one cursor used by both track menus, the
 * swallowOkUp flag, and per-playlist-index maps of the audio and subtitle choices. Track choices
 * go to mpv as commands, then are recorded in those maps and passed to the host's callbacks.
 */
package tv.soldefen.ui.player

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import io.github.solrivo.libmpvkt.HwdecMode
import io.github.solrivo.libmpvkt.LoadFileMode
import io.github.solrivo.libmpvkt.MpvCommands
import io.github.solrivo.libmpvkt.MpvProperties
import io.github.solrivo.libmpvkt.MpvTrack
import io.github.solrivo.libmpvkt.SeekMode
import io.github.solrivo.libmpvkt.SeekPrecision
import io.github.solrivo.libmpvkt.SubAddMode
import io.github.solrivo.libmpvkt.TrackSelection
import io.github.solrivo.libmpvkt.TrackType
import io.github.solrivo.libmpvkt.getOrNull
import io.github.solrivo.libmpvkt.view.MpvOptions
import io.github.solrivo.libmpvkt.view.MpvView
import io.github.solrivo.libmpvkt.view.SurfaceType
import java.net.URLDecoder
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.soldefen.plex.preroll.ClipKind

/**
 * The mpv player screen: plays the queue (pre-rolls and trailers, then the film) as one mpv
 * playlist with the mpv [profile] of the settings, each clip from its start position, with the
 * preferred audio and subtitles once its tracks are known; the remote keys, the control row, the
 * track menus and the info overlay. Choices, progress and Back go through the host's callbacks.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MpvPlayerScreen(
    clips: List<ClipPlay>,
    profile: String,
    onProgress: (ratingKey: String, state: String, timeMs: Long, totalMs: Long) -> Unit,
    onExit: () -> Unit,
    onRegisterBack: ((() -> Boolean)?) -> Unit,
    onAudioChosen: (ClipPlay) -> Unit,
    onSubtitleChosen: suspend (ClipPlay, Int) -> Unit,
) {
    // Used to launch the suspending subtitle callback from click and key handlers, which are not
    // coroutines.
    val scope = rememberCoroutineScope()
    // Stays null until the AndroidView factory runs createMpvView. Setting it is what starts the
    // polling loop, since that effect is keyed on this value.
    val mpvView = remember { mutableStateOf<MpvView?>(null) }
    val osdText = remember { mutableStateOf("") }
    val audioMenuOpen = remember { mutableStateOf(false) }
    val subMenuOpen = remember { mutableStateOf(false) }
    // One cursor shared by both menus. In the subtitle menu, row 0 is "off" and row n is the
    // clip's n-th subtitle, so the cursor and subPosition use the same numbering.
    val menuIndex = remember { mutableIntStateOf(0) }
    // Set when a key down opens the controls or a menu. The matching OK key up is then consumed
    // instead of acting on the newly focused item.
    val swallowOkUp = remember { mutableStateOf(false) }
    val controlsVisible = remember { mutableStateOf(false) }
    // Each increment restarts the 6 s hide timer, because that effect is keyed on this value.
    val controlsTick = remember { mutableIntStateOf(0) }
    val playing = remember { mutableStateOf(false) }
    // The last valid playlist position seen by the loop. Handlers fall back to it when mpv's
    // position cannot be read, and the loop reads it to know which clip just ended.
    val clipIndex = remember { mutableIntStateOf(0) }
    val showClipInfo = remember { mutableStateOf(false) }
    // Keyed by playlist index, with ClipPlay audio stream ids as values (or the clip's
    // frStreamId). A missing key means no manual choice for that clip.
    val audioStreamIds = remember { mutableStateMapOf<Int, Int>() }
    // Keyed by playlist index with ClipPlay subtitle ids; 0 records that subtitles were turned
    // off.
    val subStreamIds = remember { mutableStateMapOf<Int, Int>() }
    // Milliseconds, refreshed by each poll of the current clip.
    val position = remember { mutableLongStateOf(0L) }
    val duration = remember { mutableLongStateOf(0L) }
    // The film's last reported key, position and duration, handed to ProgressStopEffect.
    val lastKey = remember { mutableStateOf("") }
    val lastPosition = remember { mutableStateOf(0L) }
    val lastDuration = remember { mutableStateOf(0L) }
    // Width then height in pixels, each 0 while mpv cannot report it.
    val videoSize = remember { mutableStateOf(IntArray(2)) }
    val bitrate = remember { mutableLongStateOf(0L) }
    val playFocus = remember { FocusRequester() }
    val rootFocus = remember { FocusRequester() }

    // Registers the controls' Back handler for as long as the screen is composed.
    DisposableEffect(Unit) { controlsBackEffect(onRegisterBack, controlsVisible, this) }
    DisposableEffect(Unit) { ProgressStopEffect(onProgress, lastKey, lastPosition, lastDuration) }
    // Pausing only; nothing here resumes playback when the screen comes back.
    PauseWhenBackgrounded { mpvView.value?.setPaused(true) }
    ImmersiveLandscape()

    // Follows mpv: the clip playing, its clock and pause state. Once a clip's tracks are known it
    // starts from its start position with the preferred tracks. The film reports its state when it
    // starts and when it changes, and "playing" every 10 s; the end of a film that closes on end
    // leaves the screen.
    LaunchedEffect(mpvView.value) {
        // Ends at once while no view exists; the effect is relaunched when createMpvView stores
        // the view.
        val view = mpvView.value ?: return@LaunchedEffect
        // Playlist indexes that already had their start seek and track choice applied. subsAdded
        // holds the indexes whose external subtitle was added, so each runs once per clip.
        val started = mutableSetOf<Int>()
        val subsAdded = mutableSetOf<Int>()
        // Counts polls made while the film plays. At 500 ms a poll, every 20th tick is 10 s.
        var ticks = 0
        while (true) {
            // The loop stops once the view no longer has an mpv instance.
            val mpv = view.mpv ?: break
            // -1 when the property cannot be read, which also gives a null clip below.
            val idx = mpv.get(MpvProperties.playlistPos).getOrNull()?.toInt() ?: -1
            val clip = clips.getOrNull(idx)
            if (clip == null) {
                val last = clips.getOrNull(clipIndex.intValue)
                // Leaves the screen only if some clip has started, the position is negative, and
                // the last clip seen was a film marked closeOnEnd. For example, a film at index 2
                // ends, the position becomes -1 and clipIndex still holds 2.
                if (idx < 0 && started.isNotEmpty() && last?.kind == ClipKind.FEATURE && last.closeOnEnd) { onExit(); break }
            } else {
                clipIndex.intValue = idx
                if (idx !in started) {
                    // Just after loading, the track list can be empty. The index is then not
                    // marked, so the next poll tries again until tracks exist.
                    val tracks = mpv.get(MpvProperties.trackList).getOrNull().orEmpty()
                    if (tracks.isNotEmpty()) {
                        started += idx
                        // For example, startMs 90000 seeks to 90.0 s from the start, landing on a
                        // keyframe.
                        if (clip.startMs > 0) view.seek(clip.startMs / 1000.0, SeekMode.Absolute, SeekPrecision.Keyframes)
                        applyMpvChoice(view, clip, tracks, idx, subsAdded)
                    }
                }
                // mpv reports seconds: 12.3456 s becomes 12345 ms, and an unreadable value becomes
                // 0.
                position.longValue = ((mpv.get(MpvProperties.timePos).getOrNull() ?: 0.0) * 1000).toLong()
                duration.longValue = ((mpv.get(MpvProperties.duration).getOrNull() ?: 0.0) * 1000).toLong()
                videoSize.value = intArrayOf(mpv.get(MpvProperties.width).getOrNull()?.toInt() ?: 0, mpv.get(MpvProperties.height).getOrNull()?.toInt() ?: 0)
                bitrate.longValue = mpv.get(MpvProperties.videoBitrate).getOrNull()?.toLong() ?: 0L
                // True only when pause reads as false; an unreadable pause state counts as paused.
                val nowPlaying = mpv.get(MpvProperties.pause).getOrNull() == false
                if (clip.kind == ClipKind.FEATURE) {
                    // Reports when the film changes, when play or pause flips, or on every 20th
                    // playing poll. Because of the &&, ticks only advances while nowPlaying is
                    // true.
                    if (lastKey.value != clip.ratingKey || nowPlaying != playing.value || (nowPlaying && ++ticks % 20 == 0)) {
                        onProgress(clip.ratingKey, if (nowPlaying) "playing" else "paused", getPosition(position), getDuration(duration))
                    }
                    // Kept even when nothing was reported, so the stop report carries the latest
                    // position.
                    lastKey.value = clip.ratingKey
                    setLastPosition(lastPosition, getPosition(position))
                    lastDuration.value = getDuration(duration)
                }
                // Drives the Play or Pause glyph in the control row.
                playing.value = nowPlaying
            }
            delay(500)
        }
    }
    // Shown controls take the focus and hide after 6 s without a key; hidden, the screen takes the
    // keys. Notices go after 5 s.
    LaunchedEffect(controlsVisible.value) { runCatching { (if (controlsVisible.value) playFocus else rootFocus).requestFocus() } }
    // Keyed on the tick as well, so each increment cancels the running delay and starts a fresh 6
    // s.
    LaunchedEffect(controlsVisible.value, controlsTick.intValue) {
        if (controlsVisible.value) { delay(6_000); controlsVisible.value = false }
    }
    // A new notice restarts the 5 s, because the effect is keyed on the text.
    LaunchedEffect(osdText.value) { if (osdText.value.isNotEmpty()) { delay(5_000); osdText.value = "" } }

    // Read from clipIndex, so the label, menus and overlay follow the loop's last valid position.
    val index = clipIndex.intValue
    val clip = clips.getOrNull(index)
    // The key handler is remembered once, with no keys, so it keeps the clips and callbacks of the
    // first composition. It reads the state holders live.
    Box(
        Modifier.fillMaxSize().background(Color.Black).focusRequester(rootFocus)
            .onPreviewKeyEvent(remember { MpvPlayerScreenKeyHandler(clips, controlsVisible, onExit, swallowOkUp, audioMenuOpen, menuIndex, audioStreamIds, onAudioChosen, mpvView, osdText, subMenuOpen, subStreamIds, scope, onSubtitleChosen, clipIndex, controlsTick) })
            .focusable()
            .playerGestures(
                onToggle = { screenTap(controlsVisible, audioMenuOpen, subMenuOpen, controlsTick) },
                onSeek = { dir -> mpvView.value?.seek(dir * 10.0, SeekMode.Relative, SeekPrecision.Keyframes) },
                onFeedback = { osdText.value = it },
            ),
    ) {
        // The factory runs once per AndroidView, so the playlist is loaded once.
        AndroidView(factory = { ctx -> createMpvView(profile, clips, this@Box, mpvView, ctx) }, modifier = Modifier.fillMaxSize())
        if (controlsVisible.value) {
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black.copy(alpha = 0.6f)).padding(horizontal = 32.dp, vertical = 20.dp)) {
                Text(clip?.label.orEmpty(), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                // For example, 1,800,000 ms of 7,200,000 ms gives 0.25. A seek to 0.5 goes to 0.5
                // × 7,200,000 / 1000 = 3600 s.
                SeekBar(
                    progress = if (duration.longValue > 0) (position.longValue.toFloat() / duration.longValue).coerceIn(0f, 1f) else 0f,
                    onSeek = { f -> mpvView.value?.seek(f * duration.longValue / 1000.0, SeekMode.Absolute, SeekPrecision.Keyframes) },
                    onTouch = { reveal(controlsVisible, controlsTick) },
                )
                // Elapsed time and total, both formatted by clock from milliseconds.
                Text("${clock(position.longValue)} / ${clock(duration.longValue)}", color = Color.White, fontSize = 14.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    playerControlIcons(playFocus, clips, subStreamIds, scope, onSubtitleChosen, onAudioChosen, onExit, mpvView, controlsVisible, controlsTick, playing, clipIndex, osdText, menuIndex, swallowOkUp, subMenuOpen, audioStreamIds, audioMenuOpen, showClipInfo)
                }
            }
        }
        // The checked row is the stored override for this index, or else the audio flagged
        // current. It is -1 when neither id is in the list.
        if (audioMenuOpen.value && clip != null) AudioMenu(
            labels = clip.audios.map { it.label },
            selected = getAudioIndex(menuIndex),
            checked = clip.audios.indexOfFirst { it.id == (audioStreamIds[index] ?: clip.audios.firstOrNull { a -> a.current }?.id) },
            modifier = Modifier.align(Alignment.Center),
            onSelect = audioChoiceClick(clips, audioStreamIds, onAudioChosen, mpvView, osdText, audioMenuOpen),
        )
        // "Off" is prepended, so row n matches subs[n-1], the same numbering that subPosition and
        // chooseSub use.
        if (subMenuOpen.value && clip != null) AudioMenu(
            labels = listOf("Désactivés") + clip.subs.map { it.label },
            selected = getSubIndex(menuIndex),
            checked = subPosition(subStreamIds, index, clip),
            modifier = Modifier.align(Alignment.Center),
            title = "Sous-titres",
            onSelect = subChoiceClick(subMenuOpen, clips, subStreamIds, scope, mpvView, osdText, onSubtitleChosen),
        )
        // Technical facts about the clip, plus its diagnostic text and the current subtitle
        // choice.
        if (showClipInfo.value) Column(Modifier.align(Alignment.TopStart)) {
            PlaybackFacts(clip, videoSize.value[0], videoSize.value[1], bitrate.longValue)
            // Blank parts are dropped, so an empty diag leaves only the subtitle line.
            if (clip != null) SubDiagnostic(listOf(clip.diag, "Sous-titres : " + subLabel(clip, subPosition(subStreamIds, index, clip))).filter { it.isNotBlank() }.joinToString("\n"))
        }
        // Transient notice set by the handlers and cleared by the 5 s effect above.
        if (osdText.value.isNotEmpty()) Text(
            osdText.value,
            color = Color.White,
            fontSize = 15.sp,
            modifier = Modifier.align(Alignment.TopCenter).padding(24.dp)
                .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(8.dp)).padding(horizontal = 14.dp, vertical = 8.dp),
        )
    }
}

// ─── helpers ───────────────────────────────────────────────────────────────

/** Compares language tags by their base code (the part before '-'), also
 *  accepting a match on the first 2 chars, so "en" matches "eng". */
private fun sameLanguage(track: String?, wanted: String): Boolean {
    // Only the track's tag is lowercased and cut at '-'. "fr-CA" becomes "fr", while wanted is
    // compared as given.
    if (wanted.isBlank()) return false
    val t = (track ?: "").lowercase().substringBefore('-')
    if (t.isBlank()) return false
    // The 2-character rule matches "eng" with "en", and also any two tags sharing their first two
    // letters.
    return t == wanted || t.take(2) == wanted.take(2)
}

/**
 * Apply the audio / subtitle selection for a direct-play clip. Clips that
 * are not direct-play are left untouched.
 */
private fun applyMpvChoice(
    view: MpvView,
    clip: ClipPlay,
    tracks: List<MpvTrack>,
    clipIndex: Int,
    externalSubtitlesAdded: MutableSet<Int>,
) {
    // Also returns when the view has no mpv instance; nothing is chosen then.
    if (!clip.direct) return
    val mpv = view.mpv ?: return

    // Among the audio tracks in that language, one flagged default wins. Otherwise the first one
    // is taken, and with no match mpv's own choice stays.
    if (clip.audioLanguage.isNotBlank()) {
        val audio = tracks.filter { it.type == TrackType.Audio }
        val match =
            audio.firstOrNull { sameLanguage(it.lang, clip.audioLanguage) && it.isDefault }
                ?: audio.firstOrNull { sameLanguage(it.lang, clip.audioLanguage) }
        if (match != null) mpv.command(MpvCommands.set(MpvProperties.aid, TrackSelection.Id(match.id)))
    }

    // An external subtitle URL takes precedence: textMode and the embedded tracks are not
    // consulted.
    if (clip.subtitleUrl.isNotBlank()) {
        // External subtitle URL — added only once per clip.
        if (externalSubtitlesAdded.add(clipIndex)) {
            mpv.command(
                MpvCommands.subAdd(
                    clip.subtitleUrl,
                    SubAddMode.Select,
                    clip.textLanguage.ifBlank { "und" },
                    clip.textLanguage.ifBlank { "und" },
                ),
            )
        }
        return
    }

    // Turns the subtitles off explicitly, even if mpv had chosen a default track.
    if (clip.textMode == "off") {
        mpv.command(MpvCommands.set(MpvProperties.sid, TrackSelection.No))
        return
    }

    // "on" / "forced" / unknown — pick the first matching text track by
    // language + forced + codec, then by language + forced only.
    val text = tracks.filter { it.type == TrackType.Sub }
    // The forced flag must equal the mode. "on" or any other mode only accepts non-forced tracks,
    // and "forced" only forced ones.
    val forced = clip.textMode == "forced"
    val match =
        text.firstOrNull {
            // A blank wanted codec accepts any codec; otherwise the comparison ignores case.
            sameLanguage(it.lang, clip.textLanguage) &&
                it.isForced == forced &&
                (clip.subtitleCodec.isBlank() || it.codec.equals(clip.subtitleCodec, ignoreCase = true))
        } ?: text.firstOrNull {
            sameLanguage(it.lang, clip.textLanguage) && it.isForced == forced
        }
    // With no match the subtitles are turned off rather than left on mpv's default.
    if (match != null) {
        mpv.command(MpvCommands.set(MpvProperties.sid, TrackSelection.Id(match.id)))
    } else {
        mpv.command(MpvCommands.set(MpvProperties.sid, TrackSelection.No))
    }
}

private fun getMessage(message: MutableState<String>) = message.value

/**
 * Read by screenTap to decide whether a tap only closes the track menus.
 */
fun isPanelOpen(panelOpen: MutableState<Boolean>) = panelOpen.value

fun setPanelOpen(panelOpen: MutableState<Boolean>, open: Boolean) {
    panelOpen.value = open
}

fun setSubPanelOpen(subPanelOpen: MutableState<Boolean>, open: Boolean) {
    subPanelOpen.value = open
}

fun isSubPanelOpen(subPanelOpen: MutableState<Boolean>) = subPanelOpen.value

/**
 * Reads the shared menu cursor, which the audio menu shows as its selected row.
 */
fun getAudioIndex(audioIndex: MutableIntState) = audioIndex.intValue

private fun isSeekPending(seekPending: MutableState<Boolean>) = seekPending.value

private fun setSeekPending(seekPending: MutableState<Boolean>, pending: Boolean) {
    seekPending.value = pending
}

fun getRevealCount(revealCount: MutableIntState) = revealCount.intValue

private fun getPosition(position: MutableLongState) = position.longValue

private fun getDuration(duration: MutableLongState) = duration.longValue

private fun getTrackIndex(trackIndex: MutableIntState) = trackIndex.intValue

/**
 * Reads the same shared cursor as getAudioIndex, here for the subtitle menu.
 */
private fun getSubIndex(subIndex: MutableIntState) = subIndex.intValue

private fun getResumeMs(resumeMs: MutableLongState) = resumeMs.longValue

private fun isLoaded(loaded: MutableState<Boolean>) = loaded.value

private fun setLoaded(loaded: MutableState<Boolean>, value: Boolean) {
    loaded.value = value
}

private fun getError(error: MutableState<String?>) = error.value

/**
 * Fallback position used when mpv's playlist position cannot be read.
 */
fun getClipIndex(clipIndex: MutableIntState) = clipIndex.intValue

fun isStarted(started: MutableState<Boolean>) = started.value

/**
 * openSubMenu uses this to raise the swallowOkUp flag.
 */
fun setStarted(started: MutableState<Boolean>, value: Boolean) {
    started.value = value
}

/**
 * Null until createMpvView has stored the view.
 */
fun getView(view: MutableState<MpvView?>) = view.value

// Tant que l'état est vrai, un retour le remet à faux et est consommé.
private fun controlsBackEffect(
    onRegisterBack: ((() -> Boolean)?) -> Unit,
    controlsVisible: MutableState<Boolean>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Returns true, consuming Back, only when it hid visible controls; false leaves Back to the
    // host.
    onRegisterBack { if (controlsVisible.value) { controlsVisible.value = false; true } else false }
    // Unregisters by passing null when the effect leaves composition.
    return scope.onDispose { onRegisterBack(null) }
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

/** FR — pendant le film, force explicitement la piste de doublage française. */
private fun forceFrench(
    clips: List<ClipPlay>,
    audioOverride: SnapshotStateMap<Int, Int>,
    onAudioChosen: (ClipPlay) -> Unit,
    view: MutableState<MpvView?>,
    toast: MutableState<String>,
) {
    // Reads mpv's own playlist position and falls back to 0, not to clipIndex, when it is
    // unreadable.
    val mpv = getView(view)?.mpv ?: return
    val idx = mpv.get(MpvProperties.playlistPos).getOrNull()?.toInt() ?: 0
    val clip = clips.getOrNull(idx) ?: return
    // Only the film can switch; for any other clip only a notice is shown.
    if (clip.kind != ClipKind.FEATURE) {
        setMessage(toast, "Le bouton FR agit pendant le film")
        return
    }
    // A French audio track flagged default is preferred, then any French track, using sameLanguage
    // with "fr".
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
    // The override is only updated when frStreamId is positive; this id is what makes the
    // control-row badge read "fr".
    if (clip.frStreamId > 0) audioOverride[idx] = clip.frStreamId
    setMessage(toast, "Audio : français")
    // Reports the clip as it is, unlike chooseAudio, which passes a copy with audioStart changed.
    onAudioChosen(clip)
}

/** Ouvre le menu des pistes audio du film, positionné sur la piste courante. */
private fun openAudioMenu(
    clips: List<ClipPlay>,
    audioOverride: SnapshotStateMap<Int, Int>,
    controlsVisible: MutableState<Boolean>,
    view: MutableState<MpvView?>,
    clipIndex: MutableIntState,
    toast: MutableState<String>,
    menuIndex: MutableIntState,
    swallowOkUp: MutableState<Boolean>,
    audioMenuOpen: MutableState<Boolean>,
) {
    // Uses mpv's playlist position when readable, else the loop's last valid index.
    val idx = view.value?.mpv?.get(MpvProperties.playlistPos)?.getOrNull()?.toInt() ?: clipIndex.intValue
    val clip = clips.getOrNull(idx) ?: return
    if (clip.kind != ClipKind.FEATURE || clip.audios.isEmpty()) {
        setMessage(toast, "Aucune piste audio à choisir")
        return
    }
    // The override for this clip, or else the audio flagged current.
    val current = audioOverride[idx] ?: clip.audios.firstOrNull { it.current }?.id
    // An id missing from the list gives -1, clamped to the first row.
    val index = clip.audios.indexOfFirst { it.id == current }.coerceAtLeast(0)
    // Hiding the controls moves focus back to the root, where the key handler drives the menu.
    controlsVisible.value = false
    menuIndex.intValue = index
    // Consumes the key up of the OK press that opened the menu, so it does not pick the first row
    // at once.
    swallowOkUp.value = true
    audioMenuOpen.value = true
}

/** Applique le choix du panneau audio via la piste MPV correspondante. */
internal fun chooseAudio(
    clips: List<ClipPlay>,
    audioOverride: SnapshotStateMap<Int, Int>,
    onAudioChosen: (ClipPlay) -> Unit,
    audioMenuOpen: MutableState<Boolean>,
    view: MutableState<MpvView?>,
    toast: MutableState<String>,
    index: Int,
) {
    // The menu closes even when the choice below fails.
    audioMenuOpen.value = false
    val mpv = view.value?.mpv ?: return
    val idx = mpv.get(MpvProperties.playlistPos).getOrNull()?.toInt() ?: 0
    val clip = clips.getOrNull(idx) ?: return
    val chosen = clip.audios.getOrNull(index) ?: return
    val realTracks = mpv.get(MpvProperties.trackList).getOrNull().orEmpty()
        .filter { it.type == TrackType.Audio }
    // Menu rows map to mpv audio tracks by position, so the counts must be equal. For example,
    // with 3 on each side, row 1 selects the second mpv audio track.
    if (realTracks.size != clip.audios.size) {
        setMessage(toast, "Choix de piste impossible dans ce flux")
        return
    }
    // The mpv track id is used here, while the override below stores the ClipPlay stream id.
    mpv.command(MpvCommands.set(MpvProperties.aid, TrackSelection.Id(realTracks[index].id)))
    audioOverride[idx] = chosen.id
    setMessage(toast, "Audio : ${chosen.label}")
    // The host gets a copy of the clip whose audioStart is the chosen stream.
    onAudioChosen(clip.copy(audioStart = chosen.id))
}

private fun subPosition(
    subOverrides: Map<Int, Int>,
    idx: Int,
    clip: ClipPlay,
): Int {
    // Sans surcharge manuelle, on retombe sur subStart.
    val defaultId = subOverrides[idx] ?: clip.subStart
    // An id of zero or less, including a stored 0 for "off", means row 0.
    if (defaultId <= 0) return 0
    val pos = clip.subs.indexOfFirst { it.id == defaultId }
    // For example, subs with ids [11, 12] and override 12 give row 2. An id not in the list also
    // falls back to 0.
    return if (pos < 0) 0 else pos + 1
}

private fun subLabel(
    clip: ClipPlay,
    position: Int,
): String = when {
    // Row 0 or less reads "désactivés"; row n names subs[n-1], or empty when out of range.
    position <= 0 -> "désactivés"
    else -> clip.subs.getOrNull(position - 1)?.label.orEmpty()
}

// Sets an mpv option, ignoring any failure.
private fun BoxScope.opt(view: MpvView, name: String, value: String) {
    // The view is created by then; a null mpv or a rejected option is skipped silently.
    runCatching { view.mpv?.setString(name, value) }
}

private fun audioChoiceClick(
    clips: List<ClipPlay>,
    audioStreamIds: SnapshotStateMap<Int, Int>,
    onAudioChosen: (ClipPlay) -> Unit,
    mpvView: MutableState<MpvView?>,
    osdText: MutableState<String>,
    audioMenuOpen: MutableState<Boolean>,
): (Int) -> Unit = { choice ->
    chooseAudio(clips, audioStreamIds, onAudioChosen, audioMenuOpen, mpvView, osdText, choice)
}

/**
 * The menu is closed here because chooseSub leaves it as it is.
 */
private fun subChoiceClick(
    subMenuOpen: MutableState<Boolean>,
    clips: List<ClipPlay>,
    subStreamIds: MutableMap<Int, Int>,
    scope: CoroutineScope,
    mpvView: MutableState<MpvView?>,
    osdText: MutableState<String>,
    onSubtitle: suspend (ClipPlay, Int) -> Unit,
): (Int) -> Unit = { choice ->
    subMenuOpen.value = false
    chooseSub(clips, subStreamIds, scope, mpvView, osdText, onSubtitle, choice)
}

@Composable
private fun FlowRowScope.playerControlIcons(
    playFocus: FocusRequester,
    clips: List<ClipPlay>,
    subStreamIds: MutableMap<Int, Int>,
    scope: CoroutineScope,
    onSubtitle: suspend (ClipPlay, Int) -> Unit,
    onAudioChosen: (ClipPlay) -> Unit,
    onBack: () -> Unit,
    mpvView: MutableState<MpvView?>,
    controlsVisible: MutableState<Boolean>,
    controlsTick: MutableIntState,
    playing: MutableState<Boolean>,
    clipIndex: MutableIntState,
    osdText: MutableState<String>,
    menuIndex: MutableIntState,
    swallowOkUp: MutableState<Boolean>,
    subMenuOpen: MutableState<Boolean>,
    audioStreamIds: SnapshotStateMap<Int, Int>,
    audioMenuOpen: MutableState<Boolean>,
    showClipInfo: MutableState<Boolean>,
) {
    // Relative seek of delta seconds; each seek also restarts the hide timer.
    fun seek(delta: Double) {
        mpvView.value?.seek(delta, SeekMode.Relative, SeekPrecision.Keyframes)
        reveal(controlsVisible, controlsTick)
    }

    // 30s back
    PlayerIcon(glyph = Glyph.Rew30, onClick = { seek(-30.0) })
    // 10s back
    PlayerIcon(glyph = Glyph.Rew10, onClick = { seek(-10.0) })
    // Play / Pause: shows Pause while playing, a tap pauses when playing
    PlayerIcon(
        glyph = if (playing.value) Glyph.Pause else Glyph.Play,
        focusRequester = playFocus,
        onClick = {
            mpvView.value?.setPaused(playing.value)
            reveal(controlsVisible, controlsTick)
        }
    )
    // 10s forward
    PlayerIcon(glyph = Glyph.Fwd10, onClick = { seek(10.0) })
    // 30s forward
    PlayerIcon(glyph = Glyph.Fwd30, onClick = { seek(30.0) })
    // Subtitles: a tap cycles the track, the menu opens the options list
    val onSubMenu = remember(clips, subStreamIds) {
        {
            // Opening the menu hides the controls, so there is no reveal here.
            openSubMenu(clips, controlsVisible, mpvView, clipIndex, osdText, subStreamIds, menuIndex, swallowOkUp, subMenuOpen)
        }
    }
    val onSubCycle = remember(clips, subStreamIds, scope, onSubtitle) {
        {
            // Steps to the next subtitle row, then keeps the controls visible.
            cycleSub(clips, mpvView, clipIndex, osdText, subStreamIds, scope, onSubtitle)
            reveal(controlsVisible, controlsTick)
        }
    }
    PlayerIcon(glyph = Glyph.Subs, onLongPress = onSubMenu, onClick = onSubCycle)
    // French audio: a tap forces French, the menu opens the audio list.
    val onAudioMenu = remember(clips) {
        {
            openAudioMenu(clips, audioStreamIds, controlsVisible, mpvView, clipIndex, osdText, menuIndex, swallowOkUp, audioMenuOpen)
        }
    }
    // Badge: language of the selected audio stream ("fr" for the clip's French stream),
    // the clip's own language when no stream is selected, FR when blank.
    val curClip = clips.getOrNull(clipIndex.intValue)
    // Override for the clip shown, keyed by the same index the loop maintains.
    val curStream = audioStreamIds[clipIndex.intValue]
    // No override uses the clip's own audio language. The override equal to a positive frStreamId
    // reads "fr"; otherwise the badge takes the language of the matching audio entry.
    val langNow = if (curStream == null) curClip?.audioLanguage
        else if (curClip != null && curStream == curClip.frStreamId && curStream > 0) "fr"
        else curClip?.audios?.find { it.id == curStream }?.language
    // A blank tag falls back to "FR".
    val badge = langTag(langNow).ifBlank { "FR" }
    val onForceFr = remember(clips, onAudioChosen) {
        {
            forceFrench(clips, audioStreamIds, onAudioChosen, mpvView, osdText)
            reveal(controlsVisible, controlsTick)
        }
    }
    PlayerIcon(glyph = Glyph.Fr, onLongPress = onAudioMenu, label = badge, onClick = onForceFr)
    // Clip info toggle
    PlayerIcon(glyph = Glyph.Info, onClick = { showClipInfo.value = !showClipInfo.value; reveal(controlsVisible, controlsTick) })
    // Advances mpv's playlist; the polling loop then sees the new position and applies that clip's
    // start and tracks.
    PlayerIcon(glyph = Glyph.Skip, onClick = { mpvView.value?.mpv?.command(MpvCommands.playlistNext()); reveal(controlsVisible, controlsTick) })
    // Leaves the screen through the host's exit callback, as given in the call above.
    PlayerIcon(glyph = Glyph.Stop, onClick = { onBack() })
}

// Subtitle selection and cycling, the subtitle menu, back-press handling and the creation
// of the mpv view.

// Position 0 turns subtitles off; position n selects the clip's n-th subtitle.
internal fun chooseSub(
    list: List<ClipPlay>,
    chosenSubs: MutableMap<Int, Int>,
    scope: CoroutineScope,
    activeMpv: MutableState<MpvView?>,
    notice: MutableState<String>,
    onSubtitleChosen: suspend (ClipPlay, Int) -> Unit,
    index: Int
) {
    // Does nothing at all when there is no view, no mpv, or no clip at that position.
    val view = getView(activeMpv)
    if (view != null) {
        val mpv = view.mpv
        if (mpv != null) {
            val playlistPos = mpv.get(MpvProperties.playlistPos).getOrNull()
            // An unreadable position falls back to 0.
            val clipIndex = if (playlistPos != null) playlistPos.toInt() else 0
            val clip = list.getOrNull(clipIndex)
            if (clip != null) {
                if (clip.kind == ClipKind.FEATURE && clip.subs.isNotEmpty()) {
                    // Turning subtitles off works for any film with subtitles, even a clip that is
                    // not direct-play.
                    if (index <= 0) {
                        mpv.command(MpvCommands.set(MpvProperties.sid, TrackSelection.No))
                        chosenSubs[clipIndex] = 0
                        scope.launch { onSubtitleChosen(clip, 0) }
                        setMessage(notice, "Sous-titres : désactivés")
                        return
                    }
                    // Picking a track needs a direct-play clip; other clips only get a notice.
                    if (!clip.direct) {
                        setMessage(notice, "Choix de sous-titres impossible dans ce flux")
                        return
                    }
                    // Row n is subs[n-1]; a row past the end does nothing.
                    val sub = clip.subs.getOrNull(index - 1)
                    if (sub == null) {
                        return
                    }
                    // External subtitle: load it from its URL
                    if (sub.url.isNotBlank()) {
                        mpv.command(
                            MpvCommands.subAdd(
                                sub.url,
                                SubAddMode.Select,
                                sub.language.ifBlank { "und" },
                                sub.language.ifBlank { "und" }
                            )
                        )
                        chosenSubs[clipIndex] = sub.id
                        scope.launch { onSubtitleChosen(clip, sub.id) }
                        setMessage(notice, "Sous-titres : " + sub.label)
                        return
                    }
                    // Embedded subtitle: find the matching mpv track
                    val tracks = mpv.get(MpvProperties.trackList).getOrNull() ?: emptyList()
                    val subTracks = tracks.filter { it.type == TrackType.Sub }
                    val track: MpvTrack?
                    if (subTracks.size == clip.subs.size) {
                        track = subTracks[index - 1]
                    } else {
                        // Counts differ: match by language, forced flag and codec, then by language and forced flag only
                        track = subTracks.firstOrNull {
                            sameLanguage(it.lang, sub.language) && it.isForced == sub.forced &&
                                (sub.codec.isBlank() || it.codec.equals(sub.codec, ignoreCase = true))
                        } ?: subTracks.firstOrNull {
                            sameLanguage(it.lang, sub.language) && it.isForced == sub.forced
                        }
                    }
                    // No matching track leaves mpv's subtitle selection as it was.
                    if (track == null) {
                        setMessage(notice, "Ce sous-titre n'est pas lisible dans ce flux")
                        return
                    }
                    mpv.command(MpvCommands.set(MpvProperties.sid, TrackSelection.Id(track.id)))
                    // Records the ClipPlay subtitle id, not the mpv track id, so subPosition can
                    // find the row again.
                    chosenSubs[clipIndex] = sub.id
                    scope.launch { onSubtitleChosen(clip, sub.id) }
                    setMessage(notice, "Sous-titres : " + sub.label)
                    return
                }
                setMessage(notice, "Aucun sous-titre à choisir")
            }
        }
    }
}

private fun cycleSub(
    list: List<ClipPlay>,
    activeMpv: MutableState<MpvView?>,
    currentIndex: MutableIntState,
    notice: MutableState<String>,
    chosenSubs: MutableMap<Int, Int>,
    scope: CoroutineScope,
    onSubtitleChosen: suspend (ClipPlay, Int) -> Unit
) {
    val view = getView(activeMpv)
    val playlistPos = view?.mpv?.get(MpvProperties.playlistPos)?.getOrNull()
    // Uses mpv's position when readable, else the loop's last valid index.
    val currentClipIndex = playlistPos?.toInt() ?: getClipIndex(currentIndex)
    val currentClip = list.getOrNull(currentClipIndex)
    if (currentClip == null) {
        return
    }
    if (currentClip.kind != ClipKind.FEATURE || currentClip.subs.isEmpty()) {
        setMessage(notice, "Aucun sous-titre disponible")
    } else {
        // Next row modulo the row count, "off" included. With 2 subtitles the rows are 0, 1 and 2,
        // and from row 2 the next is 3 % 3 = 0, off.
        chooseSub(
            list, chosenSubs, scope, activeMpv, notice, onSubtitleChosen,
            (subPosition(chosenSubs, currentClipIndex, currentClip) + 1) % (currentClip.subs.size + 1)
        )
    }
}

private fun openSubMenu(
    list: List<ClipPlay>,
    controlsVisible: MutableState<Boolean>,
    activeMpv: MutableState<MpvView?>,
    currentIndex: MutableIntState,
    notice: MutableState<String>,
    chosenSubs: MutableMap<Int, Int>,
    subCursor: MutableIntState,
    swallowOkUp: MutableState<Boolean>,
    subMenuOpen: MutableState<Boolean>
) {
    val view = getView(activeMpv)
    val playlistPos = view?.mpv?.get(MpvProperties.playlistPos)?.getOrNull()
    val currentClipIndex = playlistPos?.toInt() ?: getClipIndex(currentIndex)
    val currentClip = list.getOrNull(currentClipIndex)
    if (currentClip == null) {
        return
    }
    if (currentClip.kind != ClipKind.FEATURE || currentClip.subs.isEmpty()) {
        setMessage(notice, "Aucun sous-titre à choisir")
        return
    }
    // Puts the cursor on the current choice, as computed by subPosition.
    subCursor.intValue = subPosition(chosenSubs, currentClipIndex, currentClip)
    controlsVisible.value = false
    // Raises swallowOkUp, so the key up that opened the menu is consumed.
    setStarted(swallowOkUp, true)
    setSubPanelOpen(subMenuOpen, true)
}

private fun screenTap(
    controlsVisible: MutableState<Boolean>,
    audioMenuOpen: MutableState<Boolean>,
    subMenuOpen: MutableState<Boolean>,
    revealTimer: MutableIntState
) {
    // A tap first closes any open menu, then hides visible controls, and otherwise shows them.
    if (isPanelOpen(audioMenuOpen) || isSubPanelOpen(subMenuOpen)) {
        setPanelOpen(audioMenuOpen, false)
        setSubPanelOpen(subMenuOpen, false)
    } else if (controlsVisible.value) {
        controlsVisible.value = false
    } else {
        reveal(controlsVisible, revealTimer)
    }
}

private fun createMpvView(
    profile: String,
    list: List<ClipPlay>,
    boxScope: BoxScope,
    activeMpv: MutableState<MpvView?>,
    context: Context
): MpvView {
    // Called from the AndroidView factory, once per view.
    val mpvView = MpvView(context)
    mpvView.initialize(
        MpvOptions(
            surfaceType = if (profile == "normal") SurfaceType.Texture else SurfaceType.Surface,
            hwdec = HwdecMode.MediacodecCopy,
            profile = "fast"
        )
    )
    // Subtitle styling, applied for every profile.
    boxScope.opt(mpvView, "sub-color", "#FFFFFFFF")
    boxScope.opt(mpvView, "sub-back-color", "#A6000000")
    boxScope.opt(mpvView, "sub-border-style", "background-box")
    boxScope.opt(mpvView, "sub-border-color", "#FF000000")
    boxScope.opt(mpvView, "sub-border-size", "1")
    boxScope.opt(mpvView, "sub-ass-override", "force")
    // Only "direct" and "light" add options; other profiles keep the initial settings.
    if (profile == "direct") {
        boxScope.opt(mpvView, "hwdec", "mediacodec")
        boxScope.opt(mpvView, "vo", "mediacodec_embed")
    } else if (profile == "light") {
        boxScope.opt(mpvView, "hwdec", "mediacodec,mediacodec-copy")
        boxScope.opt(mpvView, "scale", "bilinear")
        boxScope.opt(mpvView, "dscale", "bilinear")
        boxScope.opt(mpvView, "cscale", "bilinear")
        boxScope.opt(mpvView, "tone-mapping", "clip")
        boxScope.opt(mpvView, "hdr-compute-peak", "no")
        boxScope.opt(mpvView, "interpolation", "no")
        boxScope.opt(mpvView, "deband", "no")
        boxScope.opt(mpvView, "sigmoid-upscaling", "no")
        boxScope.opt(mpvView, "correct-downscaling", "no")
    }
    // The first non-blank token found in the clip URLs is also sent as an HTTP header
    val playToken = list.firstNotNullOfOrNull { clip ->
        clip.url.substringAfter("X-Plex-Token=", "").substringBefore("&").takeIf { it.isNotBlank() }
    } ?: ""
    // The header is only set when some clip URL carries a non-blank token.
    if (playToken.isNotBlank()) {
        mpvView.mpv?.set(
            MpvProperties.httpHeaderFields,
            listOf("X-Plex-Token: " + URLDecoder.decode(playToken, Charsets.UTF_8.name()))
        )
    }
    // The first clip replaces the playlist and the others are appended. This is what makes mpv's
    // playlist position equal an index into clips.
    list.forEachIndexed { i, clip ->
        mpvView.playFile(clip.url, if (i == 0) LoadFileMode.Replace else LoadFileMode.Append)
    }
    // Starts playback of the loaded playlist.
    mpvView.setPaused(false)
    // The native view never takes focus, so keys keep reaching the Compose root and its preview
    // handler.
    mpvView.setFocusable(false)
    mpvView.setFocusableInTouchMode(false)
    // Publishing the view starts the polling loop keyed on it.
    activeMpv.value = mpvView
    return mpvView
}

/**
 * Preview key handler for the root Box: it returns true to consume a key, and false to let it
 * reach the focused control.
 */
internal class MpvPlayerScreenKeyHandler(
    private val clips: List<ClipPlay>,
    private val shown: MutableState<Boolean>,
    private val onExit: () -> Unit,
    private val swallowOkUp: MutableState<Boolean>,
    private val audioMenu: MutableState<Boolean>,
    private val menuIndex: MutableIntState,
    private val pickedAudio: SnapshotStateMap<Int, Int>,
    private val onAudioChosen: (ClipPlay) -> Unit,
    private val screen: MutableState<MpvView?>,
    private val notice: MutableState<String>,
    private val subMenu: MutableState<Boolean>,
    private val pickedSub: MutableMap<Int, Int>,
    private val scope: CoroutineScope,
    private val onSubtitleChosen: suspend (ClipPlay, Int) -> Unit,
    private val index: MutableIntState,
    private val pulse: MutableIntState
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean {
            // OK covers the D-pad center, Enter and numpad Enter.
            val isOk = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
            // On key up only OK matters: it is swallowed once if flagged, or it confirms the open
            // menu.
            if (event.type == KeyEventType.KeyUp) {
                // The OK press that revealed the controls must not also act on key up.
                if (isOk && swallowOkUp.value) {
                    swallowOkUp.value = false
                    return true
                }
                // While a menu is open every key up is consumed; only OK picks the row under the
                // cursor.
                if (audioMenu.value) {
                    if (isOk) {
                        chooseAudio(clips, pickedAudio, onAudioChosen, audioMenu, screen, notice, menuIndex.intValue)
                    }
                    return true
                }
                if (subMenu.value) {
                    if (isOk) {
                        // The subtitle menu is closed here because chooseSub does not close it.
                        subMenu.value = false
                        chooseSub(clips, pickedSub, scope, screen, notice, onSubtitleChosen, menuIndex.intValue)
                    }
                    return true
                }
                return false
            }
            // Repeat and other event types pass through untouched.
            if (event.type != KeyEventType.KeyDown) return false
            // While a menu is open, key downs only move the cursor or close the menu, and all of
            // them are consumed.
            if (audioMenu.value || subMenu.value) {
                // The subtitle menu has an extra entry besides the tracks.
                val count = if (audioMenu.value) {
                    // Row counts come from clipIndex, the loop's last valid index, not from mpv's
                    // current position.
                    clips.getOrElse(index.intValue) { null }?.audios?.size ?: 0
                } else {
                    1 + (clips.getOrElse(index.intValue) { null }?.subs?.size ?: 0)
                }
                when (event.key) {
                    // The cursor is clamped to the row range. With 3 rows it stays within 0..2,
                    // and with 0 rows it stays at 0.
                    Key.DirectionUp -> menuIndex.intValue = (menuIndex.intValue - 1).coerceAtLeast(0)
                    Key.DirectionDown -> menuIndex.intValue =
                        (menuIndex.intValue + 1).coerceAtMost((count - 1).coerceAtLeast(0))
                    // Back closes whichever menu is open without choosing anything.
                    Key.Back, Key.Escape -> {
                        audioMenu.value = false
                        subMenu.value = false
                    }
                    else -> Unit
                }
                return true
            }
            // While the controls are shown, keys only keep them alive and pass on to the focused control.
            return when (event.key) {
                // Back first hides visible controls; a second Back with the controls hidden leaves
                // the screen.
                Key.Back, Key.Escape -> {
                    if (shown.value) {
                        shown.value = false
                    } else {
                        onExit()
                    }
                    true
                }
                // With the controls shown, OK restarts the timer and passes through to the focused
                // control. Hidden, it reveals them and swallows its own key up.
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                    if (shown.value) {
                        pulse.intValue += 1
                        false
                    } else {
                        reveal(shown, pulse)
                        swallowOkUp.value = true
                        true
                    }
                }
                // Hidden controls turn left into a 30 s jump back; shown, the key restarts the
                // timer and moves focus.
                Key.DirectionLeft -> {
                    if (!shown.value) {
                        screen.value?.seek(-30.0, SeekMode.Relative, SeekPrecision.Keyframes)
                        true
                    } else {
                        pulse.intValue += 1
                        false
                    }
                }
                // Same as left but 30 s forward.
                Key.DirectionRight -> {
                    if (!shown.value) {
                        screen.value?.seek(30.0, SeekMode.Relative, SeekPrecision.Keyframes)
                        true
                    } else {
                        pulse.intValue += 1
                        false
                    }
                }
                else -> {
                    // Any other key restarts the timer while the controls are shown, and is never
                    // consumed.
                    if (shown.value) {
                        pulse.intValue += 1
                    }
                    false
                }
            }
    }
}
