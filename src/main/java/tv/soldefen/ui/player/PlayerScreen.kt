/*
 * Plays a queue of ClipPlay entries in ExoPlayer, or hands the whole queue to the MPV screen. It
 * adds remote-key and touch controls, audio and subtitle menus, a diagnostics overlay and an HLS
 * probe. Per-clip choices live in maps keyed by queue index (reloadedUrl, frInStream, pickedAudio,
 * pickedSub, burnedSub, sidecarSub); effective folds them into one ClipPlay, and applyTracks turns
 * that into track selection parameters whenever PlayerEventListener sees new tracks. A choice is
 * applied in place through a track override when the current stream carries it; otherwise
 * syncedRelaunch asks onReload first, then falls back to relaunching the item and records a
 * PendingChange. That change is confirmed by a 500 ms poll in PlayerScreen or undone by failChange
 * on timeout or player error, and the key handler, control row and menus all go through the same
 * choose functions.
 */
package tv.soldefen.ui.player

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.view.ViewGroup
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.R
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.soldefen.player.AspectMode
import tv.soldefen.player.Engine
import tv.soldefen.player.PlayerKind
import tv.soldefen.plex.preroll.ClipKind
import tv.soldefen.ui.theme.tap
import tv.soldefen.ui.theme.tapOrHold

/**
 * Thin accessors over Compose state holders: each only reads or writes the held value, so a call
 * through them has the same effect as touching .value, .intValue or .longValue directly.
 */
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readText(state: MutableState<String>): String = state.value
private fun readLabel(state: MutableState<String>): String = state.value
private fun readInt(state: MutableIntState): Int = state.intValue
private fun readLong(state: MutableLongState): Long = state.longValue
private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setStatus(state: MutableState<String>, text: String) { state.value = text }
private fun setNotice(state: MutableState<String>, text: String) { state.value = text }
private fun setLanguageTag(state: MutableState<String>, text: String) { state.value = text }
internal fun setMessage(state: MutableState<String>, text: String) { state.value = text }
private fun setChange(state: MutableState<PendingChange?>, change: PendingChange?) { state.value = change }
private fun statusMessage(state: MutableState<String>): String = state.value
private fun lastChange(state: MutableState<String>): String = state.value
private fun errorText(state: MutableState<String>): String = state.value
private fun streamTestResult(state: MutableState<String>): String = state.value
private fun decoderName(state: MutableState<String>): String = state.value
private fun setDiagText(state: MutableState<String>, text: String) { state.value = text }
private fun stallCount(state: MutableIntState): Int = state.intValue
private fun subChoice(state: MutableState<Int?>): Int? = state.value
private fun setSubChoice(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun setSubPosition(state: MutableIntState, value: Int) { state.intValue = value }
private fun setSubMenuPinned(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setSubMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setAudioMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isAudioMenuOpen(state: MutableState<Boolean>): Boolean = state.value
private fun isSubMenuOpen(state: MutableState<Boolean>): Boolean = state.value
private fun revealCount(state: MutableIntState): Int = state.intValue
internal fun setRevealCount(state: MutableIntState, value: Int) { state.intValue = value }
private fun durationMs(state: MutableLongState): Long = state.longValue

/**
 * The ExoPlayer screen: plays the queue in order (pre-rolls and trailers, then the film) from the
 * film's start position, with the remote keys, the control row, the track menus and the info
 * overlay. Track changes that need the server go through the callbacks; a change that fails is
 * rolled back.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PlayerScreen(
    clips: List<ClipPlay>,
    aspect: AspectMode,
    engine: Engine,
    kind: PlayerKind,
    onProgress: (ratingKey: String, state: String, timeMs: Long, totalMs: Long) -> Unit,
    onExit: () -> Unit,
    onRegisterBack: ((() -> Boolean)?) -> Unit,
    compat: Boolean,
    onCompat: () -> Unit,
    mpvMode: String,
    formatFix: Boolean,
    onAudioChosen: (ClipPlay) -> Unit,
    onSubtitleChosen: suspend (ClipPlay, Int) -> Unit,
    onTrackSync: suspend (ClipPlay, Int, String) -> Unit,
    onReload: suspend (ClipPlay, Int, Int, Long, String) -> Boolean = { _, _, _, _, _ -> false },
) {
    // The MPV path returns before any ExoPlayer state is remembered, so none of the maps, effects
    // or listeners below exist for it. It only receives the mode, the progress, exit, back, audio
    // and subtitle callbacks.
    if (kind == PlayerKind.MPV) {
        MpvPlayerScreen(clips, mpvMode, onProgress, onExit, onRegisterBack, onAudioChosen, onSubtitleChosen)
        return
    }
    val context = LocalContext.current
    // The player is built once for this composition slot; PlayerDisposeEffect releases it when the
    // first DisposableEffect below leaves composition.
    val player = remember { ExoPlayer.Builder(context).build() }
    val scope = rememberCoroutineScope()
    // A rebuilt queue with the same first URL keeps this screen: the effects and listeners read
    // the current one through queue.
    val current = rememberUpdatedState(clips)
    // Each size and get call reads current.value at that moment. Listeners and the key handler,
    // which are built once and keep this object, therefore never hold a stale snapshot, and an
    // index always refers to the list that is current at that moment.
    val queue = remember {
        object : AbstractList<ClipPlay>() {
            override val size get() = current.value.size
            override fun get(index: Int) = current.value[index]
        }
    }
    // Shared with PlayerEventListener.onTracksChanged: slot 0 holds the queue index whose tracks
    // were last applied (-1 for none), slot 1 counts track callbacks seen for the current item.
    // Every load, relaunch and transition resets it to -1, 0 so the next tracks are applied again.
    val selection = remember { intArrayOf(-1, 0) }
    // pickedAudio maps a queue index to the chosen audio stream id. Like the maps below it, it is
    // cleared on every new clips list, because indexes from the old list would point at other
    // clips.
    val pickedAudio = remember { mutableStateMapOf<Int, Int>() }
    // Indexes whose French audio was picked inside the stream that is already playing, without a
    // reload; effective then reports language "fr" with the clip's frCodec.
    val frInStream = remember { mutableSetOf<Int>() }
    // The URL that replaced clip.url after a relaunch. Its presence marks the clip as no longer
    // direct, both in effective and in the direct-path checks of chooseAudio and chooseSub.
    val reloadedUrl = remember { mutableStateMapOf<Int, String>() }
    // pickedSub holds the chosen subtitle id per index (0 means off); burnedSub holds the subtitle
    // id requested from the server in a rebuilt stream.
    val pickedSub = remember { mutableStateMapOf<Int, Int>() }
    val burnedSub = remember { mutableStateMapOf<Int, Int>() }
    // The subtitle id loaded as an external sidecar file; effective keeps the subtitle URL only
    // while this equals the picked id.
    val sidecarSub = remember { mutableStateMapOf<Int, Int>() }
    val audioTag = remember { mutableStateOf("") }
    // Starts as the first clip's label; PlayerEventListener replaces it with the current clip's
    // label on each transition.
    val status = remember { mutableStateOf(clips.firstOrNull()?.label.orEmpty()) }
    val firstFrame = remember { mutableStateOf(false) }
    val lastError = remember { mutableStateOf("") }
    // Counts relaunches after a 404 on the film before its first frame; onPlayerError stops at 5,
    // and the item-transition listener resets it.
    val retries = remember { mutableIntStateOf(0) }
    val lastChange = remember { mutableStateOf("") }
    // A relaunched track change waiting for confirmation. Setting it restarts the 45 s poll below,
    // and clearing it cancels that poll.
    val pending = remember { mutableStateOf<PendingChange?>(null) }
    // While true, the top banner shows lastChange (progress of the track change) instead of
    // notice.
    val switching = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf("") }
    val playing = remember { mutableStateOf(false) }
    val bitrate = remember { mutableLongStateOf(0L) }
    val decoderName = remember { mutableStateOf("") }
    val rebuffers = remember { mutableIntStateOf(0) }
    val aspectNote = remember { mutableStateOf("") }
    val streamTest = remember { mutableStateOf("") }
    val controlsVisible = remember { mutableStateOf(false) }
    // Bumping this counter restarts the 6 s hide timer even when the controls are already shown,
    // because it is a key of that LaunchedEffect.
    val revealCounter = remember { mutableIntStateOf(0) }
    // When set, the next OK key-up is consumed by PlayerScreenKeyHandler, so the press that
    // revealed the controls or held open a menu doesn't also activate what is focused.
    val swallowOkUp = remember { mutableStateOf(false) }
    val audioMenuOpen = remember { mutableStateOf(false) }
    val subMenuOpen = remember { mutableStateOf(false) }
    // Highlighted row shared by both menus. In the subtitle menu, row 0 is "off" and row i is
    // subs[i - 1].
    val menuIndex = remember { mutableIntStateOf(0) }
    // Set by openAudioMenu and openSubMenu; when it is true and a menu opens, swallowOkUp is
    // raised so the release of the held OK key doesn't pick a row.
    val menuPinned = remember { mutableStateOf(false) }
    // Subtitle position picked by repeated ST presses, applied by the debounce effect below after
    // 1.5 s without another press.
    val pendingSub = remember { mutableStateOf<Int?>(null) }
    val infoShown = remember { mutableStateOf(false) }
    // Refreshed every 500 ms by the clock effect; duration stays 0 until the player knows it.
    val position = remember { mutableLongStateOf(0L) }
    val duration = remember { mutableLongStateOf(0L) }
    // playFocus sits on the play/pause icon and takes focus when the controls show; rootFocus sits
    // on the root box so it receives keys while they are hidden.
    val playFocus = remember { FocusRequester() }
    val rootFocus = remember { FocusRequester() }

    // Registers PlayerEventListener and PlayerStatsListener for the lifetime of this player; the
    // returned PlayerDisposeEffect reports "stopped", removes both and releases the player.
    DisposableEffect(player) {
        playerEffect(player, queue, selection, pickedAudio, frInStream, reloadedUrl, audioTag, status, pickedSub, burnedSub, sidecarSub, firstFrame, scope, compat, onCompat, lastError, retries, lastChange, pending, switching, notice, onTrackSync, onSubtitleChosen, onExit, onProgress, playing, bitrate, decoderName, rebuffers)
    }
    DisposableEffect(player) {
        // Each clip or relaunched stream gets its own first frame and 404 retries; a clip entered at
        // its beginning (playing on, Skip) starts from its own start position.
        val onItem = object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                firstFrame.value = false
                retries.intValue = 0
                val clip = queue.getOrNull(player.currentMediaItemIndex) ?: return
                // Transitions caused by a playlist change are skipped, so items set or rebuilt
                // through the playlist calls keep the position they were given. Below 1 s counts
                // as "entered at its start". Example: a trailer ends, the film's startMs is 600000
                // and playback sits near 0, so it jumps to 10:00.
                if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED && clip.startMs > 0 && player.currentPosition < 1_000) {
                    player.seekTo(clip.startMs)
                }
            }
        }
        player.addListener(onItem)
        onDispose { player.removeListener(onItem) }
    }
    // Keyed on Unit, so the back handler is registered once; it reads controlsVisible when Back
    // arrives, so it needs no re-registration.
    DisposableEffect(Unit) { menuBackEffect(onRegisterBack, controlsVisible) }
    PauseWhenBackgrounded { player.pause() }
    ImmersiveLandscape()

    // Loads the queue (again when a rebuilt one keeps the first URL): HLS for transcoded URLs, the
    // clip's sidecar subtitle, the first clip from its start position.
    LaunchedEffect(clips) {
        // Clears every per-index choice: indexes in these maps would otherwise apply to different
        // clips of the new list. Resetting selection makes onTracksChanged apply tracks afresh,
        // and clearing switching removes a stale change banner.
        pickedAudio.clear(); reloadedUrl.clear(); pickedSub.clear(); burnedSub.clear(); sidecarSub.clear(); frInStream.clear()
        selection[0] = -1; selection[1] = 0; switching.value = false
        // Starts at index 0 from the first clip's startMs. Later clips get their startMs from the
        // transition listener instead. The ".m3u8" test is a substring match because the URL may
        // carry a query after the path.
        player.setMediaItems(clips.map { clip ->
            MediaItem.Builder().setUri(clip.url).setMediaId(clip.ratingKey).apply {
                if (clip.url.contains(".m3u8")) setMimeType(MimeTypes.APPLICATION_M3U8)
                // Only non-blank sidecar URLs are attached, flagged default so the player selects
                // them. A blank language becomes null rather than an empty tag.
                if (clip.subtitleUrl.isNotBlank()) setSubtitleConfigurations(listOf(
                    MediaItem.SubtitleConfiguration.Builder(Uri.parse(clip.subtitleUrl))
                        .setMimeType(subtitleMime(clip.subtitleCodec)).setLanguage(clip.textLanguage.ifBlank { null })
                        .setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build(),
                ))
            }.build()
        }, 0, clips.firstOrNull()?.startMs ?: 0L)
        player.prepare()
        player.playWhenReady = true
    }
    // Clock of the seek bar, and a "playing" report every 10 s while the film plays.
    LaunchedEffect(player) {
        // Because of short-circuit evaluation, ticks only advances on passes where a FEATURE clip
        // is playing. 20 such passes of 500 ms give one report every 10 s of actual playback,
        // pauses excluded.
        var ticks = 0
        while (true) {
            position.longValue = player.currentPosition
            // The player's duration is negative while unknown, so clamping to 0 keeps the seek bar
            // at 0 and seekByFraction inactive until a real length arrives.
            duration.longValue = player.duration.coerceAtLeast(0L)
            val clip = queue.getOrNull(player.currentMediaItemIndex)
            if (player.isPlaying && clip?.kind == ClipKind.FEATURE && ++ticks % 20 == 0) {
                onProgress(clip.ratingKey, "playing", position.longValue, duration.longValue)
            }
            delay(500)
        }
    }
    // A track change is confirmed once its stream plays (in the wanted language when the player
    // can tell); after 45 s without that it is rolled back like a failure.
    LaunchedEffect(pending.value) {
        val change = pending.value ?: return@LaunchedEffect
        // startedAt is taken in syncedRelaunch before the server call, so that call's time counts
        // toward the 45 s. A new pending value restarts this effect and cancels the previous poll.
        while (SystemClock.elapsedRealtime() - change.startedAt < 45_000) {
            delay(500)
            val lang = selectedAudioLanguage(player)
            // Confirms only on the same queue index while playing. A blank language on either side
            // skips the language test. Example: wantLang "fr" and track language "fra" match
            // through sameLanguage's two-letter comparison.
            if (player.currentMediaItemIndex == change.index && player.isPlaying &&
                (lang.isBlank() || change.wantLang.isBlank() || sameLanguage(lang, change.wantLang))
            ) {
                pending.value = null
                switching.value = false
                // Integer division: 7300 ms reads "OK après 7 s".
                lastChange.value = "${change.what} · OK après ${(SystemClock.elapsedRealtime() - change.startedAt) / 1000} s"
                return@LaunchedEffect
            }
        }
        // The timeout rolls back like an error, with "délai" as the reason: choices are restored
        // and the previous URL is relaunched at the saved position.
        failChange(queue, pickedAudio, pickedSub, burnedSub, reloadedUrl, scope, pending, switching, lastChange, player, frInStream, audioTag, notice, onTrackSync, onSubtitleChosen, selection, "délai")
    }
    // ST presses on a film only move the pending choice; it is applied once they stop.
    LaunchedEffect(pendingSub.value) {
        // Each new ST press changes the key and cancels this delay, so only the last position is
        // applied. pendingSub is cleared first, so the next cycle starts again from pickedSub.
        val choice = pendingSub.value ?: return@LaunchedEffect
        delay(1_500)
        pendingSub.value = null
        chooseSub(player, queue, reloadedUrl, pickedSub, sidecarSub, scope, burnedSub, pickedAudio, notice, onSubtitleChosen, selection, lastChange, switching, onReload, onTrackSync, pending, choice)
    }
    // Shown controls take the focus and hide after 6 s without a key; hidden, the screen takes the
    // keys. A menu opened by holding OK swallows that OK's release.
    LaunchedEffect(controlsVisible.value) { runCatching { (if (controlsVisible.value) playFocus else rootFocus).requestFocus() } }
    // Keyed on the reveal counter too, so every reveal or pulse restarts the 6 s wait instead of
    // letting the first timer hide the controls.
    LaunchedEffect(controlsVisible.value, revealCounter.intValue) {
        if (controlsVisible.value) { delay(6_000); controlsVisible.value = false }
    }
    // A pinned menu opens while OK is still held (long press), so its key-up is swallowed; the
    // click path opens the menu on key-up, passes pinned = false, and needs no swallow.
    LaunchedEffect(audioMenuOpen.value, subMenuOpen.value) {
        if (menuPinned.value && (audioMenuOpen.value || subMenuOpen.value)) swallowOkUp.value = true
    }
    // A new notice restarts the 5 s timer; clearing it to "" ends the effect at once.
    LaunchedEffect(notice.value) { if (notice.value.isNotEmpty()) { delay(5_000); notice.value = "" } }
    // Runs on each showing of the info overlay, and only for an HLS URI. probeStreamAsync does
    // blocking HTTP, hence the IO dispatcher.
    LaunchedEffect(infoShown.value) {
        val uri = player.currentMediaItem?.localConfiguration?.uri?.toString()
        if (infoShown.value && uri != null && uri.contains(".m3u8")) streamTest.value = withContext(Dispatchers.IO) { probeStreamAsync(uri) }
    }

    val index = player.currentMediaItemIndex
    val clip = queue.getOrNull(index)
    Box(
        Modifier.fillMaxSize().background(Color.Black).focusRequester(rootFocus)
            .onPreviewKeyEvent(remember { PlayerScreenKeyHandler(queue, player, controlsVisible, onExit, swallowOkUp, audioMenuOpen, menuIndex, reloadedUrl, frInStream, pickedAudio, onAudioChosen, audioTag, notice, pickedSub, burnedSub, scope, lastChange, switching, onReload, onTrackSync, onSubtitleChosen, selection, pending, subMenuOpen, sidecarSub, revealCounter) })
            .focusable()
            .playerGestures(
                onToggle = { menuTap(controlsVisible, audioMenuOpen, subMenuOpen, revealCounter) },
                onSeek = { dir -> player.seekTo((player.currentPosition + dir * 10_000L).coerceAtLeast(0L)) },
                onFeedback = { notice.value = it },
            ),
    ) {
        // The factory runs once per view. Aspect handling is wired here through VideoSizeListener
        // and PlayerScreenAspectEnforcer, which share a ratio slot.
        AndroidView(
            factory = { ctx -> createPlayerView(player, aspect, firstFrame, formatFix, queue, reloadedUrl, frInStream, pickedSub, burnedSub, sidecarSub, aspectNote, ctx) },
            modifier = Modifier.fillMaxSize(),
        )
        if (controlsVisible.value) {
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black.copy(alpha = 0.6f)).padding(horizontal = 32.dp, vertical = 20.dp)) {
                Text(status.value, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                SeekBar(
                    progress = if (duration.longValue > 0) (position.longValue.toFloat() / duration.longValue).coerceIn(0f, 1f) else 0f,
                    onSeek = { seekByFraction(player, duration, it) },
                    onTouch = { reveal(controlsVisible, revealCounter) },
                )
                Text("${clock(position.longValue)} / ${clock(duration.longValue)}", color = Color.White, fontSize = 14.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    PlayerControls(player, playFocus, queue, pickedSub, pickedAudio, reloadedUrl, frInStream, onAudioChosen, burnedSub, scope, onReload, onTrackSync, onSubtitleChosen, selection, onExit, controlsVisible, revealCounter, playing, notice, menuIndex, menuPinned, subMenuOpen, pendingSub, audioMenuOpen, audioTag, lastChange, switching, pending, infoShown)
                }
            }
        }
        // The checked row is the picked stream, else the audio flagged current. indexOfFirst gives
        // -1 when neither matches a listed audio.
        if (audioMenuOpen.value && clip != null) AudioMenu(
            labels = clip.audios.map { it.label },
            selected = menuIndex.intValue,
            checked = clip.audios.indexOfFirst { it.id == (pickedAudio[index] ?: clip.audios.firstOrNull { a -> a.current }?.id) },
            modifier = Modifier.align(Alignment.Center),
            onSelect = { i -> chooseAudioAction(player, queue, reloadedUrl, frInStream, pickedAudio, onAudioChosen, audioMenuOpen, audioTag, notice, pickedSub, burnedSub, scope, lastChange, switching, onReload, onTrackSync, onSubtitleChosen, selection, pending, i) },
        )
        // "Désactivés" is prepended so row i is exactly the choice chooseSub expects: 0 off, i for
        // subs[i - 1].
        if (subMenuOpen.value && clip != null) AudioMenu(
            labels = listOf("Désactivés") + clip.subs.map { it.label },
            selected = menuIndex.intValue,
            checked = subPosition(pickedSub, index, clip),
            modifier = Modifier.align(Alignment.Center),
            title = "Sous-titres",
            onSelect = { i -> chooseSubAction(subMenuOpen, player, queue, reloadedUrl, pickedSub, sidecarSub, scope, burnedSub, pickedAudio, notice, onSubtitleChosen, selection, lastChange, switching, onReload, onTrackSync, pending, i) },
        )
        if (infoShown.value) Column(Modifier.align(Alignment.TopStart)) {
            position.longValue // the facts follow the clock
            PlaybackFacts(effective(queue, reloadedUrl, frInStream, pickedSub, burnedSub, sidecarSub, index), player.videoSize.width, player.videoSize.height, bitrate.longValue)
            SubDiagnostic(diagnosticsText(player, queue, reloadedUrl, pickedSub, burnedSub, sidecarSub, pickedAudio, firstFrame, frInStream, notice, decoderName, rebuffers, lastChange, lastError, streamTest) + "\n" + aspectNote.value)
        }
        // During a relaunch, the change progress line takes the banner over any short notice.
        val line = if (switching.value) lastChange.value else notice.value
        if (line.isNotEmpty()) Text(
            line,
            color = Color.White,
            fontSize = 15.sp,
            modifier = Modifier.align(Alignment.TopCenter).padding(24.dp)
                .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(8.dp)).padding(horizontal = 14.dp, vertical = 8.dp),
        )
    }
}

// Applies the per-clip reloaded URL, French mux and subtitle choices to the clip.
internal fun effective(
    clips: List<ClipPlay>,
    reloadedUrl: Map<Int, String>,
    frInStream: Set<Int>,
    pickedSub: Map<Int, Int>,
    burnedSub: Map<Int, Int>,
    sidecarSub: Map<Int, Int>,
    index: Int
): ClipPlay? {
    // A queue index outside the list gives null, and every caller then treats the clip as absent.
    val clip = clips.getOrNull(index) ?: return null
    val version = reloadedUrl[index]
    // A reload URL takes priority over the French mux. The language is "fr" only when the reload
    // is the French URL. Any reload counts as not direct, and the codec is cleared so applyTracks
    // matches on language alone (sameCodec accepts a blank codec).
    val v = when {
        version != null ->
            clip.copy(
                url = version,
                audioLanguage = if (version == clip.frUrl) "fr" else "",
                direct = false,
                audioCodec = "",
            )
        // French audio chosen inside the current stream: applyTracks then looks for a French track
        // with frCodec.
        index in frInStream -> clip.copy(audioLanguage = "fr", audioCodec = clip.frCodec)
        else -> clip
    }
    // Without a subtitle pick, only the audio adjustments apply and the clip's own text settings
    // stay.
    val pickedId = pickedSub[index] ?: return v
    val sub = clip.subs.firstOrNull { it.id == pickedId }
    // Off for pick 0, for an id missing from the subs list, and for any positive burnedSub entry.
    // In that last case the subtitle was requested from the server, so no text track is selected
    // in the player.
    return if (pickedId == 0 || sub == null || (burnedSub[index] ?: 0) > 0) {
        v.copy(
            textMode = "off",
            subtitleUrl = "",
        )
    } else {
        // Example: a picked sub with forced = true gives textMode "forced", and applyTracks then
        // looks only at forced-flagged tracks in that language.
        v.copy(
            textLanguage = sub.language,
            textMode = if (sub.forced) "forced" else "full",
            subtitleCodec = sub.codec,
            subtitleUrl = if (sidecarSub[index] == pickedId) sub.url else "",
        )
    }
}


internal fun readChange(state: MutableState<PendingChange?>): PendingChange? = state.value

// Tag shown for the audio: chosen stream, then French mux, then the playing track, then the clip's own language.
internal fun refreshAudioTag(
    player: ExoPlayer,
    clips: List<ClipPlay>,
    pickedAudio: Map<Int, Int>,
    frInStream: Set<Int>,
    reloadedUrl: Map<Int, String>,
    audioTag: MutableState<String>,
) {
    val index = player.currentMediaItemIndex
    val clip = clips.getOrNull(index)
    val chosenStream = pickedAudio[index]
    val pickedTag = when {
        chosenStream == null -> null
        // The French stream id maps to "fr" even if that entry in the audios list has no language;
        // an id of 0 or less never matches.
        clip != null && chosenStream == clip.frStreamId && chosenStream > 0 -> "fr"
        else -> clip?.audios?.firstOrNull { it.id == chosenStream }?.language
    }
    val inStreamTag = if (clip != null &&
        (index in frInStream || (clip.frUrl.isNotBlank() && reloadedUrl[index] == clip.frUrl))
    ) "fr" else null
    // Despite its name, this is read from the player: the language of the selected track in the
    // first audio group that has a selected track.
    val plexTag = player.currentTracks.groups.firstNotNullOfOrNull { group ->
        if (group.type == C.TRACK_TYPE_AUDIO) {
            (0 until group.length).firstOrNull(group::isTrackSelected)?.let { group.getTrackFormat(it).language }
        } else {
            null
        }
    }
    val tag = langTag(pickedTag).ifBlank { langTag(inStreamTag) }.ifBlank {
        langTag(plexTag).ifBlank { langTag(clip?.audioLanguage) }
    }
    // When every source is blank, the tag defaults to "FR".
    setLanguageTag(audioTag, tag.ifBlank { "FR" })
}


internal fun readSelection(state: MutableState<Int?>): Int? = state.value

internal fun readLanguage(state: MutableState<String>): String = state.value

internal fun relaunch(
    player: ExoPlayer,
    clips: List<ClipPlay>,
    reloadedUrl: MutableMap<Int, String>,
    selection: IntArray,
    notice: MutableState<String>,
    index: Int,
    url: String,
    what: String,
    resumeAt: Long = player.currentPosition,
) {
    // reloadedUrl and selection are written before the item is replaced: the transition and track
    // callbacks fired by the replacement then see the new URL and apply tracks again.
    val mediaId = clips.getOrNull(index)?.ratingKey.orEmpty()
    reloadedUrl[index] = url
    selection.let { it[0] = -1; it[1] = 0 }
    setNotice(notice, what)
    // The rebuilt item keeps the clip's ratingKey as media id and gets the HLS MIME type for
    // ".m3u8" URLs; it carries no subtitle configuration.
    val newItem = MediaItem.Builder()
        .setUri(url)
        .setMediaId(mediaId)
        .apply { if (url.contains(".m3u8")) setMimeType(MimeTypes.APPLICATION_M3U8) }
        .build()
    player.replaceMediaItem(index, newItem)
    // Seeking by index as well as position makes the replaced item current at resumeAt, whose
    // default is the position at the time of the call.
    player.seekTo(index, resumeAt)
    player.prepare()
    player.playWhenReady = true
}

internal fun audioUrl(
    pickedSub: Map<Int, Int>,
    burnedSub: MutableMap<Int, Int>,
    index: Int,
    clip: ClipPlay,
    audioId: Int,
    fallback: String,
): String {
    // With a subtitle pick and a clip that can build streams, the audio change asks for one stream
    // that carries both. Example: pickedSub 7 and audioId 3 call streamFor(3, 7).
    val subId = pickedSub[index]
    val streamFor = clip.streamFor
    if (subId == null || streamFor == null) return fallback
    // The subtitle id is recorded as burned before streamFor is called, so the record stays even
    // when streamFor returns null and the fallback URL is used.
    burnedSub[index] = subId
    return streamFor(audioId, subId) ?: fallback
}

private fun selectedAudioLanguage(player: ExoPlayer): String {
    for (group in player.currentTracks.groups) {
        if (group.type != C.TRACK_TYPE_AUDIO) continue
        // Groups with no selected track are skipped, as are selected tracks without a language; ""
        // means no language could be read.
        val index = (0 until group.length).firstOrNull(group::isTrackSelected) ?: continue
        group.getTrackFormat(index).language?.let { return it }
    }
    return ""
}

internal fun failChange(
    clips: List<ClipPlay>,
    pickedAudio: MutableMap<Int, Int>,
    pickedSub: MutableMap<Int, Int>,
    burnedSub: MutableMap<Int, Int>,
    reloadedUrl: MutableMap<Int, String>,
    scope: CoroutineScope,
    change: MutableState<PendingChange?>,
    switching: MutableState<Boolean>,
    lastChange: MutableState<String>,
    player: ExoPlayer,
    frInStream: Set<Int>,
    audioTag: MutableState<String>,
    notice: MutableState<String>,
    onTrackSync: suspend (clip: ClipPlay, audio: Int, url: String) -> Unit,
    onSubtitleChosen: suspend (clip: ClipPlay, sub: Int) -> Unit,
    selection: IntArray,
    why: String,
) {
    // Only a pending change can fail. Clearing it first cancels the confirmation poll and leaves
    // nothing for a second caller to roll back.
    val pending = readChange(change) ?: return
    setChange(change, null)
    writeFlag(switching, false)
    val secs = (SystemClock.elapsedRealtime() - pending.startedAt) / 1000
    setStatus(lastChange, "${pending.what} · ÉCHEC ($why) après $secs s")
    // For an index no longer in the queue, only the failure message is set; the choices and the
    // stream stay as they are.
    val clip = clips.getOrNull(pending.index) ?: return
    // A null snapshot means the index had no entry before the change, so the entry is removed
    // rather than set.
    if (pending.prevAudio != null) pickedAudio[pending.index] = pending.prevAudio else pickedAudio.remove(pending.index)
    if (pending.prevSub != null) pickedSub[pending.index] = pending.prevSub else pickedSub.remove(pending.index)
    if (pending.prevBurn != null) burnedSub[pending.index] = pending.prevBurn else burnedSub.remove(pending.index)
    refreshAudioTag(player, clips, pickedAudio, frInStream, reloadedUrl, audioTag)
    val failure = "Impossible en transcodant. Veuillez choisir vos préférences sur la page de présentation."
    setNotice(notice, failure)
    val resumeUrl = reloadedUrl[pending.index] ?: clip.url
    scope.launch {
        // Each server call is wrapped on its own, so a failing sync doesn't stop the other call or
        // the relaunch. A missing previous audio is sent as -1, a missing previous subtitle as the
        // clip's subStart.
        runCatching { onTrackSync(clip, pending.prevAudio ?: -1, resumeUrl) }
        runCatching { onSubtitleChosen(clip, pending.prevSub ?: clip.subStart) }
        // Uses the pre-change URL and position, which also puts prevUrl back into reloadedUrl.
        // resumeUrl was read before this, so onTrackSync gets the URL that was active when the failure
        // happened.
        relaunch(player, clips, reloadedUrl, selection, notice, pending.index, pending.prevUrl, failure, pending.position)
    }
}

internal fun chooseAudio(
    player: ExoPlayer,
    clips: List<ClipPlay>,
    reloadedUrl: MutableMap<Int, String>,
    frInStream: MutableSet<Int>,
    pickedAudio: MutableMap<Int, Int>,
    onAudioChosen: (ClipPlay) -> Unit,
    audioMenuOpen: MutableState<Boolean>,
    audioTag: MutableState<String>,
    notice: MutableState<String>,
    pickedSub: MutableMap<Int, Int>,
    burnedSub: MutableMap<Int, Int>,
    scope: CoroutineScope,
    lastChange: MutableState<String>,
    switching: MutableState<Boolean>,
    onReload: suspend (ClipPlay, Int, Int, Long, String) -> Boolean,
    onTrackSync: suspend (ClipPlay, Int, String) -> Unit,
    onSubtitleChosen: suspend (ClipPlay, Int) -> Unit,
    selection: IntArray,
    pendingChange: MutableState<PendingChange?>,
    choice: Int,
) {
    // Uses the player's current item, not the index the menu was opened on; a choice outside the
    // audios list returns without closing the menu.
    val index = player.currentMediaItemIndex
    val clip = clips.getOrNull(index) ?: return
    val audio = clip.audios.getOrNull(choice) ?: return
    setFlag(audioMenuOpen, false)

    // The in-place switch needs an unreloaded direct stream whose audio group count equals the
    // clip's audio count; groups are then taken in list order. Example: 3 audios and 3 groups with
    // choice 1 select track 0 of group 1.
    val audioGroups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
    // Flux direct dont chaque piste audio est exposée : on bascule la piste sans relance.
    if (reloadedUrl[index] == null && clip.direct && audioGroups.size == clip.audios.size &&
        audioGroups[choice].isTrackSupported(0)
    ) {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .setOverrideForType(TrackSelectionOverride(audioGroups[choice].mediaTrackGroup, listOf(0)))
            .build()
        frInStream.remove(index)
        pickedAudio[index] = audio.id
        refreshAudioTag(player, clips, pickedAudio, frInStream, reloadedUrl, audioTag)
        setStatus(notice, "Audio : ${audio.label}")
        // Reports the switch as the clip's new starting audio; no relaunch follows.
        onAudioChosen(clip.copy(audioStart = audio.id))
        return
    }

    // For a reloaded stream, compares against the audio's own URL; otherwise against the
    // audioStreamID query parameter. Example: a URL with audioStreamID=12 and audio.id 12 counts
    // as already on.
    val alreadyOn = if (reloadedUrl[index] != null) {
        reloadedUrl[index] == audio.url
    } else {
        Uri.parse(clip.url).getQueryParameter("audioStreamID") == audio.id.toString()
    }
    if (alreadyOn) {
        setStatus(notice, "Déjà sur cette piste")
        return
    }

    // The relaunched stream is chosen by stream id, so the French in-stream mark no longer applies
    // to this index.
    frInStream.remove(index)
    val url = audioUrl(pickedSub, burnedSub, index, clip, audio.id, audio.url)
    // syncedRelaunch snapshots pickedAudio before the write below, so the rollback restores the
    // previous id; the new id is recorded at once, before the server confirms.
    syncedRelaunch(
        player, reloadedUrl, pickedAudio, pickedSub, burnedSub, scope, notice,
        lastChange, switching, onReload, onTrackSync, onSubtitleChosen,
        clips, selection, pendingChange,
        index, clip, url,
        "Audio : ${audio.label}…", audio.id, audio.language, "audio → ${audio.label} (#${audio.id})",
    )
    pickedAudio[index] = audio.id
    refreshAudioTag(player, clips, pickedAudio, frInStream, reloadedUrl, audioTag)
}

// Identifiant du sous-titre courant : le choix mémorisé, sinon celui de départ du clip.
private fun subId(pickedSub: Map<Int, Int>, index: Int, clip: ClipPlay): Int =
    pickedSub[index] ?: clip.subStart

/**
 * Maps the current subtitle id to a menu row. An id of 0 or less gives row 0, and so does an id
 * missing from the list, because indexOfFirst returns -1. Example: subs ids [5, 9] with id 9 give
 * row 2.
 */
private fun subPosition(pickedSub: Map<Int, Int>, index: Int, clip: ClipPlay): Int {
    val sub = subId(pickedSub, index, clip)
    if (sub <= 0) return 0
    val position = clip.subs.indexOfFirst { it.id == sub }
    return position + 1
}

private fun subLabel(clip: ClipPlay, position: Int): String {
    // Row 0 or below reads "désactivés"; a row past the list gives an empty label.
    return if (position <= 0) "désactivés"
    else clip.subs.getOrNull(position - 1)?.label.orEmpty()
}


private fun reloadWithSidecar(
    player: ExoPlayer, selection: IntArray, index: Int, clip: ClipPlay, choice: SubChoice,
) {
    // The position is read before the item is removed, since removal changes what the player
    // reports.
    val at = player.currentPosition
    selection[0] = -1; selection[1] = 0
    val item = MediaItem.Builder().setUri(clip.url).setMediaId(clip.ratingKey).apply {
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
    // The item is put back at the same index (a replace of the same URI would keep the old source,
    // without the sidecar), then seeked to by both index and position before playback restarts.
    player.removeMediaItem(index); player.addMediaItem(index, item)
    player.seekTo(index, at)
    player.prepare(); player.playWhenReady = true
}

internal fun chooseSub(
    player: ExoPlayer,
    clips: List<ClipPlay>,
    reloadedUrl: MutableMap<Int, String>,
    pickedSub: MutableMap<Int, Int>,
    sidecarSub: MutableMap<Int, Int>,
    scope: CoroutineScope,
    burnedSub: MutableMap<Int, Int>,
    pickedAudio: MutableMap<Int, Int>,
    notice: MutableState<String>,
    onSubtitleChosen: suspend (ClipPlay, Int) -> Unit,
    selection: IntArray,
    lastChange: MutableState<String>,
    switching: MutableState<Boolean>,
    onReload: suspend (ClipPlay, Int, Int, Long, String) -> Boolean,
    onTrackSync: suspend (ClipPlay, Int, String) -> Unit,
    pendingChange: MutableState<PendingChange?>,
    choice: Int,
) {
    val index = player.currentMediaItemIndex

    val clip = clips.getOrNull(index) ?: return
    // Seul un film qui propose des sous-titres permet d'en choisir.
    if (clip.kind != ClipKind.FEATURE || clip.subs.isEmpty()) {
        setStatus(notice, "Aucun sous-titre à choisir")
        return
    }
    // 0 = désactivés, 1 = première piste, 2 = deuxième piste, etc.
    val sub = if (choice <= 0) null else clip.subs.getOrNull(choice - 1)
    val newId = sub?.id ?: 0
    // Compares against the picked id, else the clip's subStart, so asking for the current track
    // only posts a notice.
    if (newId == subId(pickedSub, index, clip)) {
        setStatus(notice, "Sous-titres déjà sur : ${subLabel(clip, choice)}")
        return
    }
    val targetLabel = subLabel(clip, choice)
    // A stream counts as direct only while it has not been replaced by a reload.
    val directStream = clip.direct && reloadedUrl[index] == null
    // Flux direct : choix immédiat dans une piste ExoPlayer, sans relance.
    // Un sous-titre doté d'une URL externe recharge le même flux,
    // avec l'URL du sous-titre donnée au lecteur en sidecar.
    if (directStream && sub == null) {
        // Turning off on a direct stream is done in the player: text tracks are disabled, and any
        // sidecar mark for this index is dropped.
        pickedSub[index] = 0
        sidecarSub.remove(index)

        val params = player.trackSelectionParameters
        player.trackSelectionParameters = params.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()

        scope.launch { onSubtitleChosen(clip, 0) }
        setStatus(notice, "Sous-titres : désactivés")
        return
    }

    // A sidecar pick reloads the same URL with the subtitle file attached. burnedSub is set to 0
    // so effective keeps the text mode on.
    if (directStream && sub != null && sub.url.isNotBlank()) {
        pickedSub[index] = newId
        sidecarSub[index] = newId
        burnedSub[index] = 0
        setStatus(notice, "Sous-titres : $targetLabel…")
        scope.launch { onSubtitleChosen(clip, newId) }
        reloadWithSidecar(player, selection, index, clip, sub)
        return
    }

    // Piste intégrée : même langue et même drapeau « forcé », de même codec si possible.
    val track = if (directStream && sub != null) {
        pickTrack(player, C.TRACK_TYPE_TEXT) {
            val forced = it.selectionFlags and C.SELECTION_FLAG_FORCED != 0
            sameLanguage(it.language, sub.language) && forced == sub.forced && sameCodec(it, sub.codec)
        } ?: pickTrack(player, C.TRACK_TYPE_TEXT) {
            val forced = it.selectionFlags and C.SELECTION_FLAG_FORCED != 0
            sameLanguage(it.language, sub.language) && forced == sub.forced
        }
    } else {
        null
    }
    if (track != null) {
        pickedSub[index] = newId
        sidecarSub.remove(index)

        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setOverrideForType(TrackSelectionOverride(track.group, listOf(track.index)))
            .build()

        scope.launch { onSubtitleChosen(clip, newId) }
        setStatus(notice, "Sous-titres : $targetLabel")
        return
    }

    val makeStream = clip.streamFor ?: run {
        setStatus(notice, "Choix de sous-titres impossible dans ce flux")
        return
    }

    // A subtitle relaunch keeps the audio: the picked stream, else the clip's starting one.
    val partAudio = pickedAudio[index] ?: clip.audioStart
    val message = if (sub == null) "Sous-titres : désactivés…" else "Sous-titres : $targetLabel…"
    val entry = "sous-titres → ${if (sub == null) "aucun" else targetLabel} (#$newId)"

    // Sinon on relance le flux en demandant cette piste avec la piste audio mémorisée.
    syncedRelaunch(
        player, reloadedUrl, pickedAudio, pickedSub, burnedSub, scope, notice,
        lastChange, switching, onReload, onTrackSync, onSubtitleChosen,
        clips, selection, pendingChange,
        index, clip, makeStream(partAudio, newId) ?: return setStatus(notice, "Choix de sous-titres impossible dans ce flux"),
        message, -1, "", entry, newId,
    )
    // On mémorise le nouveau choix de sous-titres.
    pickedSub[index] = newId
    burnedSub[index] = newId
    sidecarSub.remove(index)
}

private fun diagnosticsText(player: ExoPlayer, list: List<ClipPlay>, reloadedUrl: Map<Int, String>, pickedSub: Map<Int, Int>, burnedSub: Map<Int, Int>, sidecarSub: Map<Int, Int>, pickedAudio: Map<Int, Int>, firstFrame: MutableState<Boolean>, frInStream: Set<Int>, notice: MutableState<String>, decoder: MutableState<String>, stalls: MutableIntState, lastChangeState: MutableState<String>, errorState: MutableState<String>, streamTest: MutableState<String>): String {
    // A queue index with no clip gives an empty text.
    val currentMediaItemIndex = player.currentMediaItemIndex
    val play = list.getOrNull(currentMediaItemIndex)
    if (play == null) {
        return ""
    }
    val currentMediaItemOrNull = player.currentMediaItem
    val uri = currentMediaItemOrNull?.localConfiguration?.uri
    val plexParams = setOf<String>("subtitleStreamID", "subtitles", "videoResolution", "maxVideoBitrate", "directStream", "mediaIndex", "audioStreamID", "videoCodec", "audioCodec", "maxAudioChannels")
    val query = uri?.query
    // Only the query parameters that shape the Plex request are shown
    val requestParams = (query ?: "").split("&").filter { plexParams.contains(it.substringBefore("=")) }.joinToString(" ")
    val lines = ArrayList<String>()
    lines.add("Appli 1.5.4 · ExoPlayer · " + (if (play.direct && reloadedUrl[currentMediaItemIndex] == null) "direct" else "converti") + (if (reloadedUrl[currentMediaItemIndex] != null) " (relancé)" else ""))
    lines.add("Demande Plex : " + requestParams.ifBlank { "aucun paramètre (lecture directe)" })
    val effectivePlay = effective(list, reloadedUrl, frInStream, pickedSub, burnedSub, sidecarSub, currentMediaItemIndex)
    // "choisi", "incrusté" and "annexe" print "null" when the map has no entry for this index.
    lines.add("ST appli : départ=" + play.subStart + " choisi=" + pickedSub[currentMediaItemIndex] + " incrusté=" + burnedSub[currentMediaItemIndex] + " annexe=" + sidecarSub[currentMediaItemIndex] + " mode=" + effectivePlay?.textMode + " liste=" + play.subs.size + " message=\"" + statusMessage(notice) + "\"")
    val textDisabled = player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
    val textTracks = ArrayList<String>()
    for (group in player.currentTracks.groups) {
        if (group.type != C.TRACK_TYPE_TEXT) {
            continue
        }
        for (i in 0 until group.length) {
            // One line per text track: language, MIME type or codecs, selection flags, SEL when
            // selected and NON-LU when unsupported.
            textTracks.add("  " + (group.getTrackFormat(i).language ?: "?") + " " + (group.getTrackFormat(i).sampleMimeType ?: group.getTrackFormat(i).codecs ?: "?") + " f=" + group.getTrackFormat(i).selectionFlags + (if (group.isTrackSelected(i)) " SEL" else "") + (if (!group.isTrackSupported(i)) " NON-LU" else ""))
        }
    }
    val videoFormat = player.videoFormat
    if (videoFormat != null) {
        lines.add("Vidéo reçue : " + videoFormat.sampleMimeType + " " + (videoFormat.codecs ?: "") + " " + videoFormat.width + "×" + videoFormat.height + " " + (if (videoFormat.frameRate > 0) String.format("%.2f i/s", videoFormat.frameRate) else "") + " " + rateLabel(videoFormat.bitrate.toLong().coerceAtLeast(0L)) + (if (videoFormat.colorInfo != null) " transfert=" + videoFormat.colorInfo!!.colorTransfer + " bits=" + videoFormat.colorInfo!!.lumaBitdepth else ""))
    }
    // Software decoders are recognised by their name
    val isSoftware = decoderName(decoder).contains("google", true) || decoderName(decoder).contains("c2.android", true) || decoderName(decoder).contains("sw", true)
    val videoDecoderCounters = player.videoDecoderCounters
    // The counters are brought up to date before the image counts are read.
    videoDecoderCounters?.ensureUpdated()
    lines.add("Décodeur : " + decoderName(decoder).ifBlank { "?" } + (if (decoderName(decoder).isNotBlank()) (if (isSoftware) " (logiciel ?)" else " (matériel)") else ""))
    lines.add("Images : affichées=" + (videoDecoderCounters?.renderedOutputBufferCount ?: 0) + " perdues=" + (videoDecoderCounters?.droppedBufferCount ?: 0) + " ignorées=" + (videoDecoderCounters?.skippedOutputBufferCount ?: 0) + " · coupures=" + stallCount(stalls) + " · tampon=" + player.totalBufferedDuration / 1000 + " s")
    lines.add("ExoPlayer texte : " + (if (textDisabled) "désactivé" else "actif") + " · " + textTracks.size + " piste(s)")
    // At most six text track lines are listed, while the count line above gives the full number.
    lines.addAll(textTracks.take(6))
    lines.add("Audio : " + play.audios.joinToString(" ") { "#" + it.id + "=" + it.language.ifBlank { "?" } } + " · demandé=#" + pickedAudio[currentMediaItemIndex] + " · lu=" + selectedAudioLanguage(player).ifBlank { "?" })
    if (lastChange(lastChangeState).isNotBlank()) {
        lines.add("Dernier changement : " + lastChange(lastChangeState))
    }
    val playbackState = player.playbackState
    val playWhenReady = player.playWhenReady
    // Playback state 1 reads inactif, 2 préparation, 3 prêt; any other value reads terminé.
    lines.add("Lecteur : " + (if (playbackState != 1) (if (playbackState != 2) (if (playbackState != 3) "terminé" else "prêt") else "préparation") else "inactif") + " · lecture voulue=" + playWhenReady + " · image reçue=" + firstFrame.value + (if (errorText(errorState).isNotBlank()) " · erreur : " + errorText(errorState) else ""))
    if (streamTestResult(streamTest).isNotBlank()) {
        lines.add("Test du flux : " + streamTestResult(streamTest))
    }
    // The clip's own diagnostic text is always the last line.
    lines.add(play.diag)
    return lines.joinToString("\n")
}

private fun cycleSub(player: ExoPlayer, list: List<ClipPlay>, notice: MutableState<String>, pendingSub: MutableState<Int?>, pickedSub: Map<Int, Int>) {
    val currentMediaItemIndex = player.currentMediaItemIndex
    val play = list.getOrNull(currentMediaItemIndex)
    if (play == null) {
        return
    }
    // Only FEATURE clips with at least one subtitle cycle; any other clip just gets a notice.
    if (play.kind !== ClipKind.FEATURE || play.subs.isEmpty()) {
        setMessage(notice, cycleText(player))
        return
    }
    // Repeated presses advance from the pending choice, not from the applied one, so several quick
    // presses step through rows before anything is applied.
    val current = subChoice(pendingSub) ?: subPosition(pickedSub, currentMediaItemIndex, play)
    val incremented = current + 1
    // Position 0 stands for subtitles off
    val next = incremented % (play.subs.size + 1)
    setSubChoice(pendingSub, next)
    setMessage(notice, "Sous-titres : " + subLabel(play, next))
}

private fun openSubMenu(player: ExoPlayer, list: List<ClipPlay>, controlsVisible: MutableState<Boolean>, notice: MutableState<String>, pickedSub: Map<Int, Int>, menuIndex: MutableIntState, menuPinned: MutableState<Boolean>, subMenuOpen: MutableState<Boolean>, pinned: Boolean = true) {
    val currentMediaItemIndex = player.currentMediaItemIndex
    val play = list.getOrNull(currentMediaItemIndex)
    if (play == null) {
        return
    }
    if (play.kind !== ClipKind.FEATURE || play.subs.isEmpty()) {
        setMessage(notice, "Aucun sous-titre à choisir")
        return
    }
    // The highlight starts on the current subtitle's row. The controls are hidden so the menu
    // holds the keys.
    setSubPosition(menuIndex, subPosition(pickedSub, currentMediaItemIndex, play))
    controlsVisible.value = false
    // Defaults to pinned for the long-press path; the click path passes false (see the swallow
    // effect in PlayerScreen).
    setSubMenuPinned(menuPinned, pinned)
    setSubMenuOpen(subMenuOpen, true)
}

private fun DisposableEffectScope.playerEffect(player: ExoPlayer, list: List<ClipPlay>, selection: IntArray, pickedAudio: MutableMap<Int, Int>, frInStream: MutableSet<Int>, reloadedUrl: MutableMap<Int, String>, audioTag: MutableState<String>, status: MutableState<String>, pickedSub: MutableMap<Int, Int>, burnedSub: MutableMap<Int, Int>, sidecarSub: MutableMap<Int, Int>, firstFrame: MutableState<Boolean>, scope: CoroutineScope, compat: Boolean, onCompat: () -> Unit, lastError: MutableState<String>, retries: MutableIntState, lastChangeState: MutableState<String>, pending: MutableState<PendingChange?>, switching: MutableState<Boolean>, notice: MutableState<String>, onTrackSync: suspend (ClipPlay, Int, String) -> Unit, onSubtitleChosen: suspend (ClipPlay, Int) -> Unit, onExit: () -> Unit, onProgress: (String, String, Long, Long) -> Unit, playing: MutableState<Boolean>, bitrate: MutableLongState, decoder: MutableState<String>, stalls: MutableIntState): DisposableEffectResult {
    val listener = PlayerEventListener(list, player, selection, pickedAudio, frInStream, reloadedUrl, audioTag, status, pickedSub, burnedSub, sidecarSub, firstFrame, scope, compat, onCompat, lastError, retries, lastChangeState, pending, switching, notice, onTrackSync, onSubtitleChosen, onExit, onProgress, playing)
    player.addListener(listener)
    // wasReady starts false, so the initial buffering before the first READY state is not counted
    // as a rebuffer.
    val booleanRef = Ref.BooleanRef()
    val playerStatsListener = PlayerStatsListener(bitrate, decoder, booleanRef, stalls)
    player.addAnalyticsListener(playerStatsListener)
    // Both listeners go to the returned PlayerDisposeEffect, which runs when the effect leaves
    // composition.
    return PlayerDisposeEffect(list, player, onProgress, listener, playerStatsListener)
}

private fun diagDecoder(decoder: MutableState<String>, s: String) {
    setDiagText(decoder, s)
}

private fun DisposableEffectScope.menuBackEffect(registerBack: ((() -> Boolean)?) -> Unit, controlsVisible: MutableState<Boolean>): DisposableEffectResult {
    // Back first hides the controls when they are shown
    registerBack.invoke {
        if (controlsVisible.value) {
            controlsVisible.value = false
            true
        } else {
            false
        }
    }
    return PlayerBackEffect(registerBack)
}

/**
 * The counter is bumped even when the controls are already visible, which restarts their 6 s hide
 * timer.
 */
internal fun reveal(controlsVisible: MutableState<Boolean>, revealCounter: MutableIntState) {
    controlsVisible.value = true
    setRevealCount(revealCounter, revealCount(revealCounter) + 1)
}

private fun menuTap(controlsVisible: MutableState<Boolean>, audioMenuOpen: MutableState<Boolean>, subMenuOpen: MutableState<Boolean>, revealCounter: MutableIntState) {
    // A tap first closes any open menu, then hides shown controls, and only otherwise reveals
    // them.
    if (isAudioMenuOpen(audioMenuOpen) || isSubMenuOpen(subMenuOpen)) {
        setAudioMenuOpen(audioMenuOpen, false)
        setSubMenuOpen(subMenuOpen, false)
    } else if (controlsVisible.value) {
        controlsVisible.value = false
    } else {
        reveal(controlsVisible, revealCounter)
    }
}

private fun createPlayerView(player: ExoPlayer, aspect: AspectMode, firstFrame: MutableState<Boolean>, formatFix: Boolean, list: List<ClipPlay>, reloadedUrl: Map<Int, String>, frInStream: Set<Int>, pickedSub: Map<Int, Int>, burnedSub: Map<Int, Int>, sidecarSub: Map<Int, Int>, aspectNote: MutableState<String>, ctx: Context): PlayerView {
    return PlayerView(ctx).also { playerView ->
        playerView.setPlayer(player)
        // The built-in controller is off and the view takes no focus, so keys reach the Compose
        // root and its handler.
        playerView.setUseController(false)
        playerView.setFocusable(false)
        // Embedded styles are ignored so every subtitle uses the fixed style set on the next line.
        playerView.getSubtitleView()?.setApplyEmbeddedStyles(false)
        playerView.getSubtitleView()?.setStyle(CaptionStyleCompat(-1, -1509949440, 0, 1, -16777216, null))
        playerView.setLayoutParams(ViewGroup.LayoutParams(-1, -1))
        // Only FULL and STRETCH get their own resize modes; the three ratio modes share one, and
        // the shown aspect then comes from the enforcer.
        playerView.setResizeMode(when (aspect) {
            AspectMode.FULL -> 4
            AspectMode.STRETCH -> 3
            AspectMode.R4_3, AspectMode.R16_9, AspectMode.AUTO -> 0
        })
        // Single-slot ratio, written by VideoSizeListener and read by the enforcer; the tick
        // counter is shared the same way, and the listener resets it.
        val enforcedRatio = floatArrayOf(0.0f)
        val enforceCount = Ref.IntRef()
        // Starts the enforcer loop on the view's message queue; it reposts itself until the view
        // is detached.
        playerView.post(PlayerScreenAspectEnforcer(playerView, enforcedRatio, enforceCount))
        player.addListener(VideoSizeListener(firstFrame, enforceCount, player, formatFix, enforcedRatio, list, reloadedUrl, frInStream, pickedSub, burnedSub, sidecarSub, aspectNote))
    }
}

private fun chooseAudioAction(player: ExoPlayer, list: List<ClipPlay>, reloadedUrl: MutableMap<Int, String>, frInStream: MutableSet<Int>, pickedAudio: MutableMap<Int, Int>, onAudioChosen: (ClipPlay) -> Unit, audioMenuOpen: MutableState<Boolean>, audioTag: MutableState<String>, notice: MutableState<String>, pickedSub: MutableMap<Int, Int>, burnedSub: MutableMap<Int, Int>, scope: CoroutineScope, lastChange: MutableState<String>, switching: MutableState<Boolean>, onReload: suspend (ClipPlay, Int, Int, Long, String) -> Boolean, onTrackSync: suspend (ClipPlay, Int, String) -> Unit, onSubtitleChosen: suspend (ClipPlay, Int) -> Unit, selection: IntArray, pending: MutableState<PendingChange?>, index: Int) {
    // Forwards the menu row as the audio choice; chooseAudio closes the menu itself.
    chooseAudio(player, list, reloadedUrl, frInStream, pickedAudio, onAudioChosen, audioMenuOpen, audioTag, notice, pickedSub, burnedSub, scope, lastChange, switching, onReload, onTrackSync, onSubtitleChosen, selection, pending, index)
}

private fun chooseSubAction(subMenuOpen: MutableState<Boolean>, player: ExoPlayer, list: List<ClipPlay>, reloadedUrl: MutableMap<Int, String>, pickedSub: MutableMap<Int, Int>, sidecarSub: MutableMap<Int, Int>, scope: CoroutineScope, burnedSub: MutableMap<Int, Int>, pickedAudio: MutableMap<Int, Int>, notice: MutableState<String>, onSubtitleChosen: suspend (ClipPlay, Int) -> Unit, selection: IntArray, lastChange: MutableState<String>, switching: MutableState<Boolean>, onReload: suspend (ClipPlay, Int, Int, Long, String) -> Boolean, onTrackSync: suspend (ClipPlay, Int, String) -> Unit, pending: MutableState<PendingChange?>, index: Int) {
    // The menu is closed before the choice runs, so a notice posted by chooseSub shows without the
    // menu over it.
    setSubMenuOpen(subMenuOpen, false)
    chooseSub(player, list, reloadedUrl, pickedSub, sidecarSub, scope, burnedSub, pickedAudio, notice, onSubtitleChosen, selection, lastChange, switching, onReload, onTrackSync, pending, index)
}

private fun seekByFraction(player: ExoPlayer, duration: MutableLongState, f: Float) {
    // Example: f = 0.5 on a 7200000 ms film seeks to 3600000; while the duration is 0, a seek does
    // nothing.
    if (durationMs(duration) > 0) {
        player.seekTo((f * durationMs(duration)).toLong())
    }
}

/** Un'icona comandi vettoriale, con bordo opzionale. */
@Composable
private fun PlayerIcon(
    glyph: Glyph,
    desc: String,
    onClick: () -> Unit,
    focusRequester: FocusRequester? = null,
    green: Boolean = false,
    teal: Boolean = false,
    blue: Boolean = false,
    red: Boolean = false,
    magenta: Boolean = false,
    outline: Boolean = false,
) {
    var playerIconFocused by remember { mutableStateOf(false) }
    var playerIconPressed by remember { mutableStateOf(false) }
    val pressed = playerIconPressed
    val focused = playerIconFocused
    // Pressed takes priority over focused for the background.
    val bg = when {
        pressed -> Color(0xFF050505)
        focused -> Color(0xFF141414)
        else -> Color.Black
    }
    // The first set flag wins (green before teal, and so on); drawPlayerGlyph uses this color only
    // while the icon is focused.
    val glyphColor = when {
        green -> Color(0xFF22C55E)
        teal -> Color(0xFF2DD4BF)
        blue -> Color(0xFF60A5FA)
        red -> Color(0xFFEF4444)
        magenta -> Color(0xFFE879F9)
        outline -> Color.White
        pressed -> Color(0xFFD1D5DB)
        else -> Color.White
    }
    val ring = Color.White
    Box(
        modifier = Modifier
            .size(54.dp)
            .let {
                if (focusRequester != null) it.focusRequester(focusRequester) else it
            }
            .clip(RoundedCornerShape(18.dp))
            .background(bg)
            .then(if (outline) Modifier.border(2.dp, ring, RoundedCornerShape(18.dp)) else Modifier)
            .onFocusChanged { playerIconFocused = it.isFocused }
            .focusable()
            .onKeyEvent { event ->
                when {
                    // OK or Enter activates on release. Any other key-up only clears the pressed
                    // look and stays unconsumed, so it still reaches other handlers.
                    event.type == KeyEventType.KeyUp && (event.key == Key.DirectionCenter || event.key == Key.Enter) -> {
                        playerIconPressed = false
                        onClick()
                        true
                    }
                    event.type == KeyEventType.KeyDown && (event.key == Key.DirectionCenter || event.key == Key.Enter) -> {
                        playerIconPressed = true
                        true
                    }
                    event.type == KeyEventType.KeyUp -> {
                        playerIconPressed = false
                        false
                    }
                    else -> false
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.size(28.dp)) { drawPlayerGlyph(glyphColor, glyph, playerIconFocused) }
    }
}

private fun DrawScope.drawPlayerGlyph(color: Color, glyph: Glyph, focused: Boolean) {
    // Unfocused glyphs are always drawn white, whatever color was passed.
    val c = if (focused) color else Color.White
    val w = size.width
    val h = size.height
    val s = size.minDimension
    // The stroke is 9% of the smaller side, so glyphs scale with the canvas.
    val sw = s * 0.09f
    when (glyph) {
        Glyph.Play -> {
            val p = Path().apply {
                moveTo(w * 0.32f, h * 0.18f); lineTo(w * 0.82f, h * 0.50f); lineTo(w * 0.32f, h * 0.82f); close()
            }
            drawPath(p, c)
        }
        Glyph.Pause -> {
            drawRoundRect(c, Offset(w * 0.22f, h * 0.16f), Size(w * 0.16f, h * 0.68f), CornerRadius(2f, 2f))
            drawRoundRect(c, Offset(w * 0.60f, h * 0.16f), Size(w * 0.16f, h * 0.68f), CornerRadius(2f, 2f))
        }
        Glyph.Stop -> drawRoundRect(c, Offset(w * 0.22f, h * 0.22f), Size(w * 0.56f, h * 0.56f), CornerRadius(2f, 2f))
        Glyph.Skip -> {
            val p = Path().apply {
                moveTo(w * 0.14f, h * 0.18f); lineTo(w * 0.62f, h * 0.50f); lineTo(w * 0.14f, h * 0.82f); close()
            }
            drawPath(p, c)
            drawRoundRect(c, Offset(w * 0.72f, h * 0.18f), Size(w * 0.14f, h * 0.64f), CornerRadius(1.5f, 1.5f))
        }
        Glyph.Hide -> {
            val eye = Path().apply {
                moveTo(w * 0.06f, h * 0.50f)
                quadraticBezierTo(w * 0.50f, h * 0.16f, w * 0.94f, h * 0.50f)
                quadraticBezierTo(w * 0.50f, h * 0.84f, w * 0.06f, h * 0.50f)
                close()
            }
            drawPath(eye, c, style = Stroke(width = sw, cap = StrokeCap.Round))
            drawCircle(c, radius = s * 0.11f)
            drawLine(c, Offset(w * 0.16f, h * 0.80f), Offset(w * 0.84f, h * 0.20f), sw, StrokeCap.Round)
        }
        Glyph.Info -> {
            drawCircle(c, radius = s * 0.42f, style = Stroke(width = sw))
            drawCircle(c, radius = s * 0.07f, center = Offset(center.x, h * 0.32f))
            drawLine(c, Offset(center.x, h * 0.46f), Offset(center.x, h * 0.74f), sw, StrokeCap.Round)
        }
        Glyph.Subs, Glyph.Fr -> {
            // nessun disegno
        }
        Glyph.Cast, Glyph.Lock -> Unit
        Glyph.Rew10, Glyph.Fwd10, Glyph.Rew30, Glyph.Fwd30 -> {
            val isFwd = glyph == Glyph.Fwd10 || glyph == Glyph.Fwd30
            val stroke = sw
            val pad = stroke
            val arcRect = Size(w - pad * 2, h - pad * 2)
            val topLeft = Offset(pad, pad)
            // Angles run clockwise from 3 o'clock. Forward starts at 55° and sweeps +250° to end
            // at 305° (upper right); rewind starts at 125° and sweeps -250° to end at -125° (upper
            // left).
            val startAngle = if (isFwd) 55f else 125f
            val sweep = if (isFwd) 250f else -250f
            drawArc(
                c,
                startAngle,
                sweep,
                useCenter = false,
                topLeft = topLeft,
                size = arcRect,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
            // Punta della freccia alla fine dell'arco, orientata lungo la tangente
            val t = startAngle + sweep
            // End point of the arc on its radius. Example: forward ends at 305°, where cos ≈ 0.57
            // and sin ≈ -0.82, so the head sits up and to the right of center.
            val rad = Math.toRadians(t.toDouble())
            val arcRadius = arcRect.minDimension / 2f
            val px = center.x + cos(rad).toFloat() * arcRadius
            val py = center.y + arcRadius * sin(rad).toFloat()
            val dirSign = if (isFwd) 1f else -1f
            // (-sin, cos) is the clockwise tangent at that angle; the sign flips it for the
            // counter-clockwise rewind arc so the head points along the travel.
            val tx = -sin(rad).toFloat() * dirSign
            val ty = cos(rad).toFloat() * dirSign
            val len = s * 0.20f
            // The tip pokes 0.15·len past the arc end; the two base corners sit len behind it
            // along the tangent, each 0.62·len to one side.
            val head = Path().apply {
                moveTo(px + tx * len * 0.15f, py + ty * len * 0.15f)
                lineTo(px - tx * len - ty * len * 0.62f, py - ty * len + tx * len * 0.62f)
                lineTo(px - tx * len + ty * len * 0.62f, py - ty * len - tx * len * 0.62f)
                close()
            }
            drawPath(head, c)
        }
    }
}

/** Formato mm:ss o h:mm:ss. */
fun clock(ms: Long): String {
    // Examples: 65000 ms gives "01:05"; 3725000 ms gives 3725 s, which is 1 h 2 min 5 s,
    // "1:02:05"; zero or a negative time gives "00:00".
    if (ms <= 0) return "00:00"
    val total = ms / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

/**
 * Matched without case; any codec other than vtt, ass or ssa (pgs included) is given the SubRip
 * MIME type.
 */
private fun subtitleMime(codec: String) = when (codec.lowercase()) {
    "vtt" -> MimeTypes.TEXT_VTT
    "ass", "ssa" -> MimeTypes.TEXT_SSA
    else -> MimeTypes.APPLICATION_SUBRIP
}

/** Le tracce audio e testo richieste dal clip sono già disponibili nel player? */
internal fun exoTracksReady(tracks: Tracks, clip: ClipPlay): Boolean {
    // Audio groups are required only when the clip asks for a language, and text groups only when
    // its text mode is not off; in every case at least one group must exist.
    val audioOk = tracks.groups.any { it.type == C.TRACK_TYPE_AUDIO && it.length > 0 }
    val textOk = tracks.groups.any { it.type == C.TRACK_TYPE_TEXT && it.length > 0 }
    if (clip.audioLanguage.isNotBlank() && !audioOk) return false
    if (clip.textMode != "off" && !textOk) return false
    return tracks.groups.isNotEmpty()
}

/** Code langue ISO 639-1 (2 lettres) depuis un code ISO639-2 ou tag BCP-47 : "fra"->"fr", "eng"->"en". */
private fun lang2(code: String?): String {
    // The region part is dropped first: "fr-CA" gives "fr", "FRE" gives "fre" and then "fr";
    // unlisted codes keep their first two letters.
    val c = (code ?: "").trim().lowercase().substringBefore('-')
    if (c.isBlank() || c == "und") return ""
    return when (c) {
        "fra", "fre" -> "fr"
        "eng" -> "en"
        "deu", "ger" -> "de"
        "spa" -> "es"
        "ita" -> "it"
        "por" -> "pt"
        "ara" -> "ar"
        "zho", "chi" -> "zh"
        "jpn" -> "ja"
        "kor" -> "ko"
        "rus" -> "ru"
        "nld", "dut" -> "nl"
        else -> c.take(2)
    }
}

private fun sameLanguage(trackLang: String?, wanted: String): Boolean {
    // A blank wanted language never matches, and neither does an unknown or "und" track language.
    if (wanted.isBlank()) return false
    val t = (trackLang ?: "").lowercase().substringBefore('-')
    if (t.isBlank() || t == "und") return false
    // Matches on the full code or its first two letters: "fra" and "fr" match, and so do "eng" and
    // "en"; only the track side is lowercased and split at '-'.
    return t == wanted || t.take(2) == wanted.take(2)
}

private fun sameCodec(f: Format, codec: String): Boolean {
    // A blank codec accepts any track, which is how a reloaded stream (codec cleared in effective)
    // matches on language alone.
    if (codec.isBlank()) return true
    val mime = f.sampleMimeType.orEmpty().lowercase()
    val codecs = f.codecs.orEmpty().lowercase()
    val c = codec.lowercase()
    // The direct substring test covers most codecs, for example mime "audio/eac3" for "eac3"; the
    // aliases below cover names that differ, such as codecs "ec-3" for eac3 or a "subrip" MIME
    // type for srt.
    if (mime.contains(c) || codecs.contains(c)) return true
    if (c == "eac3" && (mime.contains("eac3") || codecs.contains("ec-3") || mime.contains("ec-3"))) return true
    if (c == "ac3" && (mime.contains("ac3") || codecs.contains("ac-3"))) return true
    if (c == "dca" || c == "dts") if (mime.contains("dts") || codecs.contains("dts")) return true
    if (c == "truehd" && (mime.contains("truehd") || mime.contains("true-hd"))) return true
    if (c == "srt" && (mime.contains("subrip") || mime.contains("srt"))) return true
    if (c == "pgs" && (mime.contains("pgs") || codecs.contains("pgs"))) return true
    return false
}

private fun pickTrack(player: ExoPlayer, type: Int, predicate: (Format) -> Boolean): TrackPick? {
    // Returns the first supported track, in group then track order, that satisfies the predicate,
    // as its group and index within that group.
    for (g in player.currentTracks.groups) {
        if (g.type != type) continue
        for (i in 0 until g.length) {
            if (!g.isTrackSupported(i)) continue
            if (predicate(g.getTrackFormat(i))) return TrackPick(g.mediaTrackGroup, i)
        }
    }
    return null
}

/**
 * Remappe les pistes AUDIO et SOUS-TITRES sur la sélection du clip, PAR INDEX de piste
 * (et non par langue seule).
 */
internal fun applyTracks(player: ExoPlayer, clip: ClipPlay) {
    // Audio and text overrides are cleared first, so only the override chosen below stays for each
    // type; everything else in the parameters is kept.
    val params = player.trackSelectionParameters.buildUpon()
        .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
        .clearOverridesOfType(C.TRACK_TYPE_TEXT)

    // --- Audio : la piste exacte (langue + codec), sinon la langue seule.
    if (clip.audioLanguage.isNotBlank()) {
        val audio = pickTrack(player, C.TRACK_TYPE_AUDIO) {
            sameLanguage(it.language, clip.audioLanguage) && sameCodec(it, clip.audioCodec)
        } ?: pickTrack(player, C.TRACK_TYPE_AUDIO) {
            sameLanguage(it.language, clip.audioLanguage)
        }
        // When no track matches, only a language preference is set and the player picks by its own
        // rules.
        if (audio != null) {
            params.setOverrideForType(TrackSelectionOverride(audio.group, listOf(audio.index)))
        } else {
            // piste absente → préférence avec repli natif d'Exo.
            params.setPreferredAudioLanguage(clip.audioLanguage)
        }
    }

    // --- Sous-titres : la piste exacte (langue + mode forcé + codec), sinon sans le codec.
    if (clip.textMode == "off") {
        // Text mode "off" disables text tracks altogether, including any sidecar.
        params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
    } else {
        val forcedOnly = clip.textMode == "forced"
        params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
        val sub = pickTrack(player, C.TRACK_TYPE_TEXT) {
            val isForced = (it.selectionFlags and C.SELECTION_FLAG_FORCED) != 0
            sameLanguage(it.language, clip.textLanguage) && isForced == forcedOnly && sameCodec(it, clip.subtitleCodec)
        } ?: pickTrack(player, C.TRACK_TYPE_TEXT) {
            val isForced = (it.selectionFlags and C.SELECTION_FLAG_FORCED) != 0
            sameLanguage(it.language, clip.textLanguage) && isForced == forcedOnly
        }
        if (sub != null) {
            params.setOverrideForType(TrackSelectionOverride(sub.group, listOf(sub.index)))
        } else {
            // Repli : préférence par langue (drapeau "forcé" ignoré hors mode forcé).
            params.setPreferredTextLanguage(clip.textLanguage.ifBlank { "fr" })
            if (!forcedOnly) params.setIgnoredTextSelectionFlags(C.SELECTION_FLAG_FORCED)
        }
    }

    // Written once at the end, so the player sees one complete change instead of several partial
    // ones.
    player.trackSelectionParameters = params.build()
}

/**
 * Active le sous-titre FORCÉ (langue voulue ou sans langue) si un flux en propose un.
 */
@OptIn(UnstableApi::class)
private fun selectForced(player: ExoPlayer, language: String) {
    // A blank language means "fr". Tracks are compared on their first two lowercased letters, so
    // "fra" matches; a track without a language is also accepted.
    val wanted = language.ifBlank { "fr" }
    for (group in player.currentTracks.groups) {
        if (group.type != C.TRACK_TYPE_TEXT) continue
        for (i in 0 until group.length) {
            val f = group.getTrackFormat(i)
            val forced = (f.selectionFlags and C.SELECTION_FLAG_FORCED) != 0
            val lang = f.language?.take(2)?.lowercase().orEmpty()
            if (forced && (lang.isBlank() || lang == wanted)) {
                // If an override already selects this track, the parameters are not written again.
                val already = player.trackSelectionParameters.overrides.values.any {
                    it.mediaTrackGroup == group.mediaTrackGroup && it.trackIndices.contains(i)
                }
                if (already) return
                // Adds the override for the first match only, keeping other overrides, and turns
                // text tracks on.
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, listOf(i)))
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .build()
                return
            }
        }
    }
}

/** Libellé de piste claire et lisible : "Français (forcés)". */
private fun textLabel(f: Format): String {
    val code = f.language?.substringBefore('-').orEmpty()
    // Without a usable language, the track's own label is used, else "Sous-titre".
    val base = if (code.isBlank() || code == "und") {
        f.label?.takeIf { it.isNotBlank() } ?: "Sous-titre"
    } else {
        // The language name comes out in French, capitalized: "en" gives "Anglais"; an empty
        // display name falls back to the uppercase code.
        java.util.Locale(code).getDisplayLanguage(java.util.Locale.FRENCH)
            .replaceFirstChar { it.uppercase() }
            .ifBlank { code.uppercase() }
    }
    val forced = if ((f.selectionFlags and C.SELECTION_FLAG_FORCED) != 0) " (forcés)" else ""
    return base + forced
}

/**
 * Passe à la piste de sous-titres suivante : piste 1 → piste 2 → … → désactivés → piste 1 …
 * Radio EXCLUSIF (une seule piste à la fois).
 */
private fun cycleText(player: ExoPlayer): String {
    // Builds one flat list of supported text tracks across all groups, so cycling steps across
    // group boundaries.
    val flat = mutableListOf<Pair<Tracks.Group, Int>>()
    for (g in player.currentTracks.groups) {
        if (g.type != C.TRACK_TYPE_TEXT) continue
        for (i in 0 until g.length) if (g.isTrackSupported(i)) flat.add(g to i)
    }
    if (flat.isEmpty()) return "Aucun sous-titre disponible dans ce flux"

    val disabled = player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
    val overrideT = player.trackSelectionParameters.overrides.values
        .firstOrNull { it.mediaTrackGroup.type == C.TRACK_TYPE_TEXT }

    // The current track is the one an override names, else the one the player selected; while text
    // is disabled it stays -1.
    var current = -1
    if (!disabled) {
        for (idx in flat.indices) {
            val (g, i) = flat[idx]
            val sel = overrideT?.let { it.mediaTrackGroup == g.mediaTrackGroup && it.trackIndices.contains(i) }
                ?: g.isTrackSelected(i)
            if (sel) { current = idx; break }
        }
    }

    // Example: 2 tracks with track 1 current give next 2, which is past the end, so text is
    // disabled; the next press finds text disabled, starts from -1 and picks track 0.
    val next = if (current < 0) 0 else current + 1
    val b = player.trackSelectionParameters.buildUpon()
        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
    if (next >= flat.size) {
        b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        player.trackSelectionParameters = b.build()
        return "Sous-titres : désactivés"
    }
    val (g, i) = flat[next]
    b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
        .setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, listOf(i)))
    player.trackSelectionParameters = b.build()
    return "Sous-titres : ${textLabel(g.getTrackFormat(i))}"
}

/** GET d'une URL -> (code HTTP, temps écoulé ms, aperçu du corps, limité). */
private fun probeStreamFetch(url: String): Triple<Int, Long, String> {
    // The timing starts before the connection opens, so it includes connect time and headers.
    val t = SystemClock.elapsedRealtime()
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.connectTimeout = 10_000
    conn.readTimeout = 20_000
    val code = conn.responseCode
    // Codes 200 to 399 read the body, others the error body; a missing error stream gives an empty
    // preview.
    val s = if (code in 200..399) conn.inputStream else conn.errorStream
    val body = s?.bufferedReader()?.use { r ->
        val buf = CharArray(4000)
        // A single read of up to 4000 chars: the preview may be shorter than the body even when
        // more data exists.
        val n = r.read(buf)
        if (n > 0) String(buf, 0, n) else ""
    } ?: ""
    return Triple(code, SystemClock.elapsedRealtime() - t, body)
}

/** Première ligne non vide et hors commentaire « # » (ou null). */
private fun probeStreamFirstEntry(body: String): String? =
    body.lines().map { it.trim() }.firstOrNull { it.isNotEmpty() && !it.startsWith("#") }

/** Raison lisible à partir d'un petit extrait de corps. */
private fun probeStreamReason(body: String): String = " « ${body.take(120).replace("\n", " ")} »"

/**
 * Sonde la chaîne maître → liste → segment d'un flux et résume, pour chaque maillon
 * atteint, le code HTTP et la latence ; s'arrête au premier maillon en erreur ou sans lien.
 */
private fun probeStream(uri: String): String {
    // Fetches the master, then its first entry as a playlist, then that playlist's first segment;
    // each URL is resolved against the one before it, so relative entries work.
    return try {
        val (code, ms, body) = probeStreamFetch(uri)
        val line = StringBuilder("maître HTTP $code en $ms ms")
        // A non-success code ends the chain with the start of the body as the reason.
        if (code !in 200..399) return line.append(probeStreamReason(body)).toString()
        val child = probeStreamFirstEntry(body) ?: return line.append(" · aucune liste annoncée").toString()
        val listUrl = URI(uri).resolve(child).toString()
        val (code2, ms2, body2) = probeStreamFetch(listUrl)
        line.append(" · liste HTTP $code2 en $ms2 ms")
        if (code2 !in 200..399) return line.append(probeStreamReason(body2)).toString()
        val segment = probeStreamFirstEntry(body2) ?: return line.append(" · aucun segment annoncé").toString()
        val segmentUrl = URI(listUrl).resolve(segment).toString()
        val (code3, ms3, body3) = probeStreamFetch(segmentUrl)
        line.append(" · segment HTTP $code3 en $ms3 ms")
        if (code3 !in 200..399) line.append(probeStreamReason(body3))
        line.toString()
    } catch (e: Exception) {
        "ÉCHEC ${e.javaClass.simpleName} ${(e.message ?: "").take(80)}"
    }
}

private fun syncedRelaunch(
    player: ExoPlayer,
    reloadedUrl: MutableMap<Int, String>,
    pickedAudio: MutableMap<Int, Int>,
    pickedSub: Map<Int, Int>,
    burnedSub: MutableMap<Int, Int>,
    scope: CoroutineScope,
    notice: MutableState<String>,
    lastChange: MutableState<String>,
    switching: MutableState<Boolean>,
    onReload: suspend (ClipPlay, Int, Int, Long, String) -> Boolean,
    onTrackSync: suspend (ClipPlay, Int, String) -> Unit,
    onSubtitleChosen: suspend (ClipPlay, Int) -> Unit,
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
    // The snapshot takes the position, the URL in use and the previous picks before anything
    // changes. lang2 turns the audio language into the wanted code ("fra" gives "fr"); subtitle
    // changes pass "", which skips the language test during confirmation.
    val pos = player.currentPosition
    val oldUrl = reloadedUrl[index] ?: clip.url
    val change = PendingChange(
        index, restoreTag, lang2(audioTag), pos,
        oldUrl, pickedAudio[index], pickedSub[index], burnedSub[index],
        SystemClock.elapsedRealtime()
    )
    setNotice(notice, resumeMsg)
    setStatus(lastChange, restoreTag + " · en cours…")
    // Pauses during the server call, so the confirmation poll only sees isPlaying once the new
    // stream runs.
    player.pause()
    setFlag(switching, true)
    // -1, or any id of 0 or less, means "keep the audio": the picked stream, else the clip's
    // starting one. A null newSubId likewise keeps the current subtitle.
    val targetAudio = if (newAudioId > 0) newAudioId else pickedAudio[index] ?: clip.audioStart
    val targetSubtitle = newSubId ?: pickedSub[index] ?: clip.subStart
    scope.launch {
        // An exception from onReload counts as false and leads to the fallback path.
        val synced = runCatching {
            onReload(clip, targetAudio, targetSubtitle, pos, oldUrl)
        }.getOrDefault(false)
        // After a synced reload no PendingChange is recorded, so neither the confirmation poll nor
        // failChange acts on it.
        if (synced) return@launch

        // The synced reload did not take: report the choice and fall back to a full relaunch.
        runCatching { onTrackSync(clip, newAudioId, oldUrl) }
        if (newSubId != null) runCatching { onSubtitleChosen(clip, newSubId) }
        // The fallback relaunches at the position captured before the pause, then records the
        // change, which starts the 45 s confirmation.
        relaunch(player, queue, reloadedUrl, selection, notice, index, newUrl, resumeMsg, pos)
        setChange(pending, change)
    }
}

private fun forceFrench(
    player: ExoPlayer,
    queue: List<ClipPlay>,
    reloadedUrl: MutableMap<Int, String>,
    frInStream: MutableSet<Int>,
    pickedAudio: MutableMap<Int, Int>,
    onAudioChosen: (ClipPlay) -> Unit,
    notice: MutableState<String>,
    audioTag: MutableState<String>,
    pickedSub: Map<Int, Int>,
    burnedSub: MutableMap<Int, Int>,
    scope: CoroutineScope,
    lastChange: MutableState<String>,
    switching: MutableState<Boolean>,
    onReload: suspend (ClipPlay, Int, Int, Long, String) -> Boolean,
    onTrackSync: suspend (ClipPlay, Int, String) -> Unit,
    onSubtitleChosen: suspend (ClipPlay, Int) -> Unit,
    selection: IntArray,
    pending: MutableState<PendingChange?>,
) {
    val idx = player.currentMediaItemIndex
    val cur = queue.getOrNull(idx) ?: return
    // The FR button acts only on the film; on trailers and pre-rolls it just posts a notice.
    if (cur.kind != ClipKind.FEATURE) {
        setNotice(notice, "Le bouton FR agit pendant le film")
        return
    }
    // True when this clip already plays from a reloaded audio URL.
    val decoded = reloadedUrl[idx] != null
    // First choice: a French track already in the current stream, switched in place without a
    // reload.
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
        if (!alreadyFr) {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .setOverrideForType(TrackSelectionOverride(pick.group, listOf(pick.index)))
                .build()
        }
        // Only an unreloaded stream gets the in-stream French mark; a reloaded one is described by
        // its URL in effective.
        if (!decoded) frInStream.add(idx)
        pickedAudio[idx] = cur.frStreamId
        refreshAudioTag(player, queue, pickedAudio, frInStream, reloadedUrl, audioTag)
        setNotice(notice, if (!alreadyFr) "Audio : français" else "Audio déjà en français")
        if (!alreadyFr) {
            // The choice is reported only when something actually changed.
            onAudioChosen(cur)
        }
        return
    }
    if (cur.frUrl.isNotBlank() && cur.frStreamId > 0) {
        // Already French when the reload URL is the French one, or when the original URL requests
        // the French stream id.
        if (reloadedUrl[idx] == cur.frUrl || (!decoded && Uri.parse(cur.url).getQueryParameter("audioStreamID") == cur.frStreamId.toString())) {
            setNotice(notice, "Audio déjà en français")
            return
        }
        val url = audioUrl(pickedSub, burnedSub, idx, cur, cur.frStreamId, cur.frUrl)
        syncedRelaunch(
            player, reloadedUrl, pickedAudio, pickedSub, burnedSub, scope,
            notice, lastChange, switching,
            onReload, onTrackSync, onSubtitleChosen, queue, selection,
            pending, idx, cur, url, "Passage en français…",
            cur.frStreamId, "fr", "audio → FR (#${cur.frStreamId})"
        )
        // Must stay after the relaunch call: syncedRelaunch snapshots pickedAudio[idx]
        // into PendingChange, so writing first would lose the previous id.
        pickedAudio[idx] = cur.frStreamId
        refreshAudioTag(player, queue, pickedAudio, frInStream, reloadedUrl, audioTag)
        return
    }
    setNotice(notice, "Aucune piste française dans ce film")
}

private fun openAudioMenu(
    player: ExoPlayer,
    queue: List<ClipPlay>,
    pickedAudio: Map<Int, Int>,
    controlsVisible: MutableState<Boolean>,
    notice: MutableState<String>,
    menuIndex: MutableIntState,
    menuPinned: MutableState<Boolean>,
    audioMenuOpen: MutableState<Boolean>,
) {
    val idx = player.currentMediaItemIndex
    val cur = queue.getOrNull(idx) ?: return
    if (cur.kind == ClipKind.FEATURE && cur.audios.isNotEmpty()) {
        // The highlight starts on the picked stream, else the audio flagged current; when neither
        // is listed, indexOfFirst gives -1 and the row is clamped to 0.
        val currentId = pickedAudio[idx]
            ?: cur.audios.firstOrNull { it.current }?.id
        menuIndex.intValue = cur.audios.indexOfFirst { it.id == currentId }.coerceAtLeast(0)
        controlsVisible.value = false
        // Always pinned: this menu opens from a long press while OK is still down.
        setSubMenuPinned(menuPinned, true)
        setAudioMenuOpen(audioMenuOpen, true)
    } else setNotice(notice, "Aucune piste audio à choisir")
}

// Row of transport controls in the player overlay: seek, play/pause, subtitles,
// French/audio, info, skip and stop.
@Composable
private fun FlowRowScope.PlayerControls(
    player: ExoPlayer,
    playFocus: FocusRequester,
    items: List<ClipPlay>,
    pickedSub: MutableMap<Int, Int>,
    pickedAudio: MutableMap<Int, Int>,
    reloadedUrl: MutableMap<Int, String>,
    frInStream: MutableSet<Int>,
    onAudioChosen: (ClipPlay) -> Unit,
    burnedSub: MutableMap<Int, Int>,
    scope: CoroutineScope,
    onReload: suspend (ClipPlay, Int, Int, Long, String) -> Boolean,
    onTrackSync: suspend (ClipPlay, Int, String) -> Unit,
    onSubtitleChosen: suspend (ClipPlay, Int) -> Unit,
    selection: IntArray,
    onStop: () -> Unit,
    visible: MutableState<Boolean>,
    bump: MutableIntState,
    isPlaying: MutableState<Boolean>,
    notice: MutableState<String>,
    menuIndex: MutableIntState,
    menuPinned: MutableState<Boolean>,
    subMenuOpen: MutableState<Boolean>,
    pendingSub: MutableState<Int?>,
    audioMenuOpen: MutableState<Boolean>,
    audioTag: MutableState<String>,
    lastChange: MutableState<String>,
    switching: MutableState<Boolean>,
    pending: MutableState<PendingChange?>,
    infoShown: MutableState<Boolean>,
) {
    // Rewinds clamp at 0; every transport click also calls reveal, which restarts the 6 s hide
    // timer.
    PlayerIcon(
        Glyph.Rew30,
        onClick = {
            player.seekTo((player.currentPosition - 30_000L).coerceAtLeast(0))
            reveal(visible, bump)
        },
    )
    PlayerIcon(
        Glyph.Rew10,
        onClick = {
            player.seekTo((player.currentPosition - 10_000L).coerceAtLeast(0))
            reveal(visible, bump)
        },
    )
    PlayerIcon(
        if (isPlaying.value) Glyph.Pause else Glyph.Play,
        focusRequester = playFocus,
        onClick = {
            if (player.isPlaying) player.pause() else player.play()
            reveal(visible, bump)
        },
    )
    // Forward seeks pass the target unclamped; the player handles seeks past the end.
    PlayerIcon(
        Glyph.Fwd10,
        onClick = {
            player.seekTo(player.currentPosition + 10_000L)
            reveal(visible, bump)
        },
    )
    PlayerIcon(
        Glyph.Fwd30,
        onClick = {
            player.seekTo(player.currentPosition + 30_000L)
            reveal(visible, bump)
        },
    )
    // Sous-titres : sur un film avec sous-titres, le clic ouvre le sous-menu ;
    // sinon il passe à la piste de sous-titres suivante.
    PlayerIcon(
        Glyph.Subs,
        onLongPress = { openSubMenu(player, items, visible, notice, pickedSub, menuIndex, menuPinned, subMenuOpen) },
        onClick = {
            val clip = items.getOrNull(player.currentMediaItemIndex)
            if (clip != null && clip.kind == ClipKind.FEATURE && clip.subs.isNotEmpty()) {
                // Only a feature clip with at least one subtitle gets the menu. This path doesn't
                // call reveal; it passes visible to openSubMenu instead.
                openSubMenu(player, items, visible, notice, pickedSub, menuIndex, menuPinned, subMenuOpen, false)
            } else {
                cycleSub(player, items, notice, pendingSub, pickedSub)
                reveal(visible, bump)
            }
        },
    )
    // FR : force le français ; l'action secondaire ouvre le menu audio.
    PlayerIcon(
        Glyph.Fr,
        onLongPress = { openAudioMenu(player, items, pickedAudio, visible, notice, menuIndex, menuPinned, audioMenuOpen) },
        label = audioTag.value,
        onClick = {
            forceFrench(player, items, reloadedUrl, frInStream, pickedAudio, onAudioChosen, notice, audioTag, pickedSub, burnedSub, scope, lastChange, switching, onReload, onTrackSync, onSubtitleChosen, selection, pending)
            reveal(visible, bump)
        },
    )
    // Info : bascule l'affichage des informations.
    PlayerIcon(Glyph.Info, onClick = { infoShown.value = !infoShown.value; reveal(visible, bump) })
    // Suivante : passe au média suivant de la liste, sauf sur le dernier.
    PlayerIcon(Glyph.Skip, onClick = {
        if (player.currentMediaItemIndex < items.lastIndex) player.seekToNextMediaItem()
        reveal(visible, bump)
    })
    // Stop en dernier, à l'extrême droite.
    PlayerIcon(Glyph.Stop, onClick = onStop)
}

// One round transport button with its focus, tap, hold and key handling.
@Composable
fun PlayerIcon(
    glyph: Glyph,
    focusRequester: FocusRequester? = null,
    onLongPress: (() -> Unit)? = null,
    label: String? = null,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // Hold tracking for the remote's centre/enter key.
    var holding by remember { mutableStateOf(false) }
    // Set on each new press and cleared on release, but nothing here reads it.
    var longFired by remember { mutableStateOf(false) }
    if (onLongPress != null) {
        // Restarted on each change of holding. Holding for 2 s fires the long action and clears
        // holding, so the key-up that follows doesn't also click.
        LaunchedEffect(holding) {
            if (holding) {
                delay(2000L)
                longFired = true
                holding = false
                onLongPress()
            }
        }
    }
    val bright = Color(0xFF121418)
    val shape = androidx.compose.foundation.shape.CircleShape
    // Play/Pause is 54 dp, every other icon 44 dp.
    var boxMod = Modifier.size(if (glyph == Glyph.Play || glyph == Glyph.Pause) 54.dp else 44.dp)
    if (focusRequester != null) {
        boxMod = boxMod.focusRequester(focusRequester)
    }
    val base = boxMod
        .onFocusChanged { focused = it.isFocused }
        .then(
            if (onLongPress != null) Modifier.tapOrHold({ onClick() }, { onLongPress() })
            else Modifier.tap { onClick() }
        )
        .onPreviewKeyEvent { ev ->
            val isPress = ev.key == Key.DirectionCenter || ev.key == Key.Enter
            when {
                isPress && onLongPress != null && ev.type == KeyEventType.KeyDown -> {
                    // Auto-repeat key-downs (repeatCount above 0) are consumed without restarting
                    // the hold timer.
                    if (ev.nativeKeyEvent.repeatCount == 0) { longFired = false; holding = true }
                    true
                }
                isPress && onLongPress != null && ev.type == KeyEventType.KeyUp -> {
                    // A release while still holding, that is before 2 s, counts as a click; a
                    // release after the long action finds holding false and does nothing.
                    val wasLong = holding
                    holding = false
                    longFired = false
                    if (wasLong) onClick()
                    true
                }
                // No long-press action: click on key-up.
                isPress && ev.type == KeyEventType.KeyUp -> { onClick(); true }
                else -> false
            }
        }
        .focusable()
        .clip(shape)
        .background(if (focused) Color.White else Color.White.copy(alpha = 0.14f))
    Box(modifier = base, contentAlignment = Alignment.Center) {
        val iconSize = if (glyph == Glyph.Play || glyph == Glyph.Pause) 26.dp else 22.dp
        Canvas(modifier = Modifier.size(iconSize)) {
            val c = if (focused) bright else Color.White
            val w = size.width
            val h = size.height
            when (glyph) {
                Glyph.Rew10, Glyph.Rew30 -> {
                    val t = Path().apply {
                        moveTo(w * 0.96f, h * 0.10f); lineTo(w * 0.40f, h * 0.50f); lineTo(w * 0.96f, h * 0.90f); close()
                    }
                    val t2 = Path().apply {
                        // The second triangle starts 6% beyond the left edge and overlaps the
                        // first, giving the double-arrow look.
                        moveTo(w * 0.50f, h * 0.10f); lineTo(-w * 0.06f, h * 0.50f); lineTo(w * 0.50f, h * 0.90f); close()
                    }
                    drawPath(t, c); drawPath(t2, c)
                }
                Glyph.Fwd10, Glyph.Fwd30 -> {
                    val t = Path().apply {
                        moveTo(w * 0.04f, h * 0.10f); lineTo(w * 0.60f, h * 0.50f); lineTo(w * 0.04f, h * 0.90f); close()
                    }
                    val t2 = Path().apply {
                        moveTo(w * 0.50f, h * 0.10f); lineTo(w * 1.06f, h * 0.50f); lineTo(w * 0.50f, h * 0.90f); close()
                    }
                    drawPath(t, c); drawPath(t2, c)
                }
                Glyph.Play -> {
                    val t = Path().apply {
                        moveTo(w * 0.14f, h * 0.06f); lineTo(w * 0.95f, h * 0.50f); lineTo(w * 0.14f, h * 0.94f); close()
                    }
                    drawPath(t, c)
                }
                Glyph.Pause -> { drawRect(c, Offset(w * 0.18f, h * 0.06f), Size(w * 0.26f, h * 0.88f)); drawRect(c, Offset(w * 0.56f, h * 0.06f), Size(w * 0.26f, h * 0.88f)) }
                Glyph.Subs, Glyph.Fr -> { /* label only */ }
                // These glyphs reuse drawPlayerGlyph with focused = true so the color chosen here
                // passes through unchanged.
                Glyph.Info, Glyph.Skip, Glyph.Hide, Glyph.Stop -> drawPlayerGlyph(c, glyph, true)
                Glyph.Cast -> {
                    // Cast: screen with bottom edge + signal waves bottom-left.
                    val s = Stroke(width = 3.5f, cap = StrokeCap.Round)
                    drawLine(c, Offset(w * 0.08f, h * 0.82f), Offset(w * 0.92f, h * 0.82f), strokeWidth = s.width, cap = StrokeCap.Round)
                    drawLine(c, Offset(w * 0.08f, h * 0.72f), Offset(w * 0.08f, h * 0.82f), strokeWidth = s.width, cap = StrokeCap.Round)
                    drawLine(c, Offset(w * 0.92f, h * 0.72f), Offset(w * 0.92f, h * 0.82f), strokeWidth = s.width, cap = StrokeCap.Round)
                    drawArc(c, 180f, 90f, useCenter = false, topLeft = Offset(w * 0.16f, h * 0.42f), size = Size(w * 0.30f, h * 0.40f), style = s)
                    drawArc(c, 180f, 90f, useCenter = false, topLeft = Offset(w * 0.08f, h * 0.26f), size = Size(w * 0.46f, h * 0.56f), style = s)
                }
                Glyph.Lock -> {
                    // Padlock: closed body + shackle.
                    val inset = w * 0.24f
                    drawRoundRect(c, topLeft = Offset(inset, h * 0.46f), size = Size(w - 2 * inset, h * 0.42f), cornerRadius = CornerRadius(3f, 3f), style = Fill)
                    drawArc(c, 180f, 180f, useCenter = false, topLeft = Offset(w * 0.34f, h * 0.16f), size = Size(w * 0.32f, h * 0.40f), style = Stroke(width = 3.5f, cap = StrokeCap.Round))
                }
            }
        }
        // Numeric badge for skip-10/30
        if (glyph == Glyph.Rew10 || glyph == Glyph.Fwd10 || glyph == Glyph.Rew30 || glyph == Glyph.Fwd30) {
            // The badge reads 30 for the 30 s buttons and 10 for the 10 s ones.
            Text((if (glyph == Glyph.Rew30 || glyph == Glyph.Fwd30) "30" else "10"), fontSize = 9.sp, fontWeight = FontWeight.Bold, color = if (focused) bright else Color.White)
        }
        // Text caption for Subs / FR, or a custom label override.
        if (glyph == Glyph.Subs || glyph == Glyph.Fr) {
            Text(
                text = label ?: if (glyph == Glyph.Fr) "FR" else "ST",
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                color = if (focused) bright else Color.White,
            )
        }
        // Tap-vs-hold hint shown above the focused icon.
        if (focused && onLongPress != null) {
            val density = androidx.compose.ui.platform.LocalDensity.current
            val gap = with(density) { 8.dp.roundToPx() }
            Popup(
                popupPositionProvider = object : PopupPositionProvider {
                    override fun calculatePosition(
                        anchorBounds: IntRect,
                        windowSize: IntSize,
                        layoutDirection: LayoutDirection,
                        popupContentSize: IntSize,
                    ): IntOffset {
                        // Horizontally center on the icon, clamped inside the window.
                        val centered = anchorBounds.center.x - popupContentSize.width / 2
                        val x = centered.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
                        val y = anchorBounds.top - popupContentSize.height - gap
                        return IntOffset(x, y)
                    }
                },
            ) {
                Text("Tap to toggle  \u2022  Hold for options", fontSize = 12.sp, color = Color.White)
            }
        }
    }
}

/** Une piste choisie : son groupe et son index dans ce groupe. */
private data class TrackPick(val group: TrackGroup, val index: Int)

/**
 * Blocking call wrapped in a suspend function; PlayerScreen runs it on the IO dispatcher.
 */
internal suspend fun probeStreamAsync(uri: String): String = probeStream(uri)

// Relance la lecture 3 s plus tard.
internal suspend fun retryPlayback(player: ExoPlayer) {
    /**
     * Waits 3 s before preparing again, so the server has time to produce the missing segment.
     */
    delay(3000)
    player.prepare()
    player.playWhenReady = true
}

internal object PlayerScreenHttpErrorFilter : (Any?) -> Boolean {

    /**
     * True only for an HTTP response-code failure from the data source.
     */
    override fun invoke(e: Any?): Boolean = e is HttpDataSource.InvalidResponseCodeException

}

/**
 * Fixed light badge with dark text.
 */
internal val holdToListHint: @Composable () -> Unit = {
  Text(
    "Maintenir pour lister",
    modifier = Modifier
      .background(Color(0xFFF4F1EA), RoundedCornerShape(6.dp))
      .padding(horizontal = 10.dp, vertical = 5.dp),
    color = Color(0xFF121418),
    fontSize = 13.sp,
    fontWeight = FontWeight.SemiBold,
  )
}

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
    private val notice: MutableState<String>,
    private val onTrackSync: suspend (ClipPlay, Int, String) -> Unit,
    private val onSubtitleChosen: suspend (ClipPlay, Int) -> Unit,
    private val onExit: () -> Unit,
    private val onProgress: (ratingKey: String, state: String, timeMs: Long, totalMs: Long) -> Unit,
    private val playing: MutableState<Boolean>,
) : Player.Listener {

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // Refreshes the audio tag and status label for the new item, and resets selection so its
        // tracks get applied.
        refreshAudioTag(player, clips, pickedAudio, frInStream, reloadedUrl, audioTag)
        status.value = clips.getOrNull(player.currentMediaItemIndex)?.label.orEmpty()
        selection[0] = -1
        selection[1] = 0
    }

    override fun onTracksChanged(tracks: Tracks) {
        refreshAudioTag(player, clips, pickedAudio, frInStream, reloadedUrl, audioTag)
        val index = player.currentMediaItemIndex
        val clip = effective(clips, reloadedUrl, frInStream, pickedSub, burnedSub, sidecarSub, index) ?: return
        // Tracks already applied for this index are left alone, so later track callbacks don't
        // undo an in-place choice.
        if (selection[0] == index) return
        selection[1]++ // essai de cet item
        if (!exoTracksReady(tracks, clip) && selection[1] < 4) return // pistes pas encore exposées
        // The item is marked done even when applyTracks throws, so a failing clip is not retried
        // on every track callback. Example: two callbacks without ready tracks return early, and
        // the third applies them; if they never become ready, the fourth callback applies them
        // anyway.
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
        // Example detail: " · refus HTTP 404 sur" followed by the segment path.
        val detail = if (http != null) " · refus HTTP ${http.responseCode} sur ${http.dataSpec.uri.path}" else ""
        lastError.value = "${error.errorCodeName} ${error.message.orEmpty().take(60)}$detail"

        // Segment pas encore prêt sur le film (404 avant la première image) : ce n'est pas un
        // format qui ne passe pas, donc on patiente et on relance au lieu de changer de flux.
        val here = clips.getOrNull(player.currentMediaItemIndex)
        // Retries only on the film, only before its first frame, and at most 5 times; each retry
        // waits 3 s, and retries are reset on item transitions.
        if (http != null && http.responseCode == 404 && here?.kind == ClipKind.FEATURE
            && !firstFrame.value && retries.intValue < 5
        ) {
            retries.intValue++
            lastChange.value = "nouvelle tentative ${retries.intValue}/5 après refus 404 (le serveur n'a pas encore ce segment)"
            scope.launch { retryPlayback(player) }
            return
        }

        // With a change pending, any other error rolls it back instead of taking the compat or
        // skip paths below.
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
            PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED,
            PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED,
        )
        // Decoder and audio-output errors on the film switch to compatibility mode once; when
        // compat is already on, the error stays as it is.
        if (clip.kind == ClipKind.FEATURE && !compat && transcodable) {
            // Ce format ne passe pas → on recharge ce film en mode compatible au lieu d'avancer.
            onCompat()
        } else if (clip.kind != ClipKind.FEATURE && player.hasNextMediaItem()) {
            // Le bonus n'est pas lisible : on le saute et le film continue.
            notice.value = "Bonus non lu, le film continue"
            // A failing trailer or pre-roll is skipped only when something follows it; the last
            // item stays on its error.
            player.seekToNextMediaItem(); player.prepare(); player.playWhenReady = true
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Only the ENDED state is handled here.
        if (playbackState != Player.STATE_ENDED) return
        // Fin du film : on rend la main si le clip joué maintenant le demande et que rien ne suit.
        val current = clips.getOrNull(player.currentMediaItemIndex) ?: return
        if (current.kind == ClipKind.FEATURE && current.closeOnEnd && !player.hasNextMediaItem()) {
            onExit()
        }
    }

    override fun onIsPlayingChanged(nowPlaying: Boolean) {
        playing.value = nowPlaying
        val clip = clips.getOrNull(player.currentMediaItemIndex) ?: return
        // Buffering, seeking and the end also stop playback; only a pause the user asked for
        // (playWhenReady off) is reported as paused.
        if (clip.kind == ClipKind.FEATURE && (nowPlaying || !player.playWhenReady)) {
            // The duration comes straight from the player, which reports a negative value while it
            // doesn't know the length.
            onProgress(clip.ratingKey, if (nowPlaying) "playing" else "paused", player.currentPosition, player.duration)
        }
    }
}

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
    private val decoderNameState: MutableState<String>,
    private val wasReady: Ref.BooleanRef,
    private val rebuffers: MutableIntState,
) : AnalyticsListener {

    override fun onBandwidthEstimate(eventTime: AnalyticsListener.EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long,) {
        // The latest estimate replaces the previous one; it is shown in the info overlay.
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
        if (state == Player.STATE_BUFFERING && wasReady.element) {
            // Clearing the flag counts one drop per fall to BUFFERING, however long the buffering
            // lasts.
            wasReady.element = false
            rebuffers.intValue = rebuffers.intValue + 1
        }
    }
}

internal class VideoSizeListener(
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
    private val aspectNote: MutableState<String>,
) : Player.Listener {

    override fun onRenderedFirstFrame() {
        // Première image affichée : on remet le compteur du garde-fou à zéro.
        firstFrame.value = true
        // Resetting ticks restarts the enforcer's fast phase, so the aspect is reapplied right
        // after the first frame.
        ticks.element = 0
    }

    override fun onVideoSizeChanged(size: VideoSize) {
        // Sizes with zero or negative sides, reported before any video exists, are ignored.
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

internal class PlayerScreenAspectEnforcer(
    private val view: PlayerView,
    private val locked: FloatArray,
    private val ticks: Ref.IntRef,
) : Runnable {

    override fun run() {
        // A detached view ends the loop, since no further run is posted.
        if (!view.isAttachedToWindow) return
        val target = locked[0]
        if (target > 0f) {
            // Looks up the PlayerView's inner content frame by its media3 id and applies the
            // locked ratio there.
            val content = view.findViewById<AspectRatioFrameLayout>(R.id.exo_content_frame)
            content?.setAspectRatio(target)
            // Seulement quand un vrai changement vient d'arriver : on force la re-mesure.
            if (ticks.element < 8) {
                content?.requestLayout()
                view.requestLayout() // re-mesure => la vidéo suit toute résolution
                view.invalidate()
            }
        }
        // Example: after a reset, 8 runs at 400 ms (about 3.2 s) force re-layouts, then the loop
        // slows to every 1.5 s.
        ticks.element++
        // Rapide au début (400 ms) puis ralenti (1500 ms) après 8 cycles.
        view.postDelayed(this, if (ticks.element < 8) 400L else 1500L)
    }
}

// Convertit les touches télécommande (DPad) en actions lecture, et gère les menus audio et sous-titres
internal class PlayerScreenKeyHandler(
    private val clips: List<ClipPlay>,
    private val player: ExoPlayer,
    private val shown: MutableState<Boolean>,
    private val onExit: () -> Unit,
    private val swallowOkUp: MutableState<Boolean>,
    private val audioMenu: MutableState<Boolean>,
    private val menuIndex: MutableIntState,
    private val reloadedUrl: MutableMap<Int, String>,
    private val frInStream: MutableSet<Int>,
    private val pickedAudio: MutableMap<Int, Int>,
    private val onAudioChosen: (ClipPlay) -> Unit,
    private val audioTag: MutableState<String>,
    private val notice: MutableState<String>,
    private val pickedSub: MutableMap<Int, Int>,
    private val burnedSub: MutableMap<Int, Int>,
    private val scope: CoroutineScope,
    private val lastChange: MutableState<String>,
    private val switching: MutableState<Boolean>,
    private val onReload: suspend (ClipPlay, Int, Int, position: Long, title: String) -> Boolean,
    private val onTrackSync: suspend (ClipPlay, Int, title: String) -> Unit,
    private val onSubtitleChosen: suspend (ClipPlay, Int) -> Unit,
    private val selection: IntArray,
    private val pending: MutableState<PendingChange?>,
    private val subMenu: MutableState<Boolean>,
    private val sidecarSub: MutableMap<Int, Int>,
    private val pulse: MutableIntState,
) : (KeyEvent) -> Boolean {

    override fun invoke(keyEvent: KeyEvent): Boolean {
        return this.handleKey(keyEvent)
    }

    private fun handleKey(
        event: KeyEvent
    ): Boolean {
        // Centre, Enter and keypad Enter all count as OK, both here and in the key-down branch
        // below.
        val isEnter = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
        // Runs as a preview handler on the root, so it sees each key before the focused icon does;
        // consuming a key-up here keeps it from the icon.
        if (event.type == KeyEventType.KeyUp) {
            if (isEnter && swallowOkUp.value) {
                swallowOkUp.value = false // consomme l'appui qui a servi à révéler
                return true
            }
            // Menu "Piste audio" ouvert : Entrée valide, Retour ferme.
            if (audioMenu.value) {
                // Uses the highlighted row as the choice; chooseAudio closes the menu itself. Any
                // other key-up is consumed while a menu is open.
                if (isEnter) chooseAudio(player, clips, reloadedUrl, frInStream, pickedAudio, onAudioChosen, audioMenu, audioTag, notice, pickedSub, burnedSub, scope, lastChange, switching, onReload, onTrackSync, onSubtitleChosen, selection, pending, menuIndex.intValue)
                return true
            }
            // Menu Sous-titres ouvert : Entrée valide, Retour ferme.
            if (subMenu.value) {
                if (isEnter) {
                    subMenu.value = false
                    chooseSub(player, clips, reloadedUrl, pickedSub, sidecarSub, scope, burnedSub, pickedAudio, notice, onSubtitleChosen, selection, lastChange, switching, onReload, onTrackSync, pending, menuIndex.intValue)
                }
                return true
            }
            return false
        }
        if (event.type != KeyEventType.KeyDown) return false
        // Menu audio ou sous-titres ouvert : touches haut/bas/retour (AUCUN changement de piste).
        if (audioMenu.value || subMenu.value) {
            val clip = clips.getOrNull(player.currentMediaItemIndex)
            // Itemes audio (audioMenu) ou (sous-titres + Désactivé) (subMenu).
            val count = if (audioMenu.value) clip?.audios?.size ?: 0 else (clip?.subs?.size ?: 0) + 1
            when (event.key) {
                Key.DirectionUp -> menuIndex.intValue = (menuIndex.intValue - 1).coerceAtLeast(0)
                Key.DirectionDown -> menuIndex.intValue = (menuIndex.intValue + 1).coerceAtMost((count - 1).coerceAtLeast(0))
                // Back closes whichever menu is open, with no track change.
                Key.Back, Key.Escape -> { audioMenu.value = false; subMenu.value = false }
                else -> Unit
            }
            return true
        }
        // Premier appui = UNIQUEMENT afficher les Controles (pas "pause").
        // Pendant l'AFFICHAGE : chaque touche RELANCE le timer d'inaction (pulse) sans être consommée.
        return when (event.key) {
            // Retour : ferme les Controles, ou quitte s'ils sont masqués.
            Key.Back, Key.Escape -> {
                // Back hides shown controls; with the controls hidden, it leaves the player.
                if (shown.value) shown.value = false else onExit(); true
            }
            // Enter/OK : affiche les Controles.
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                // While the controls are shown, OK and the arrows only restart the hide timer and
                // stay unconsumed so focus moves and icons work. While hidden, OK only reveals,
                // and its key-up is swallowed.
                if (shown.value) { pulse.intValue++; false }
                else { reveal(shown, pulse); swallowOkUp.value = true; true }
            }
            // Gauche/droite, Controles masqués : recul/avance de 30 s.
            Key.DirectionLeft -> {
                if (shown.value) { pulse.intValue++; false }
                else { player.seekTo((player.currentPosition - 30_000).coerceAtLeast(0L)); true }
            }
            Key.DirectionRight -> {
                if (shown.value) { pulse.intValue++; false }
                else { player.seekTo(player.currentPosition + 30_000); true }
            }
            else -> {
                // Any other key while the controls are shown restarts the timer and passes
                // through.
                if (shown.value) pulse.intValue++
                false
            }
        }
    }
}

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

    override fun dispose() {
        // The stop is reported before release, while the player can still give its position and
        // duration; only the film reports.
        clips.getOrNull(player.currentMediaItemIndex)?.let {
            if (it.kind == ClipKind.FEATURE) onProgress(it.ratingKey, "stopped", player.currentPosition, player.duration)
        }
        player.removeListener(listener)
        player.removeAnalyticsListener(stats)
        // Release comes last, after both listeners are removed.
        player.release()
    }
}

/**
 * Effet de retour arrière du lecteur : retire le gestionnaire de retour enregistré lorsque l'effet
 * est libéré.
 * @param onRegisterBack enregistre le gestionnaire de retour ; null le retire
 */
internal class PlayerBackEffect(private val onRegisterBack: ((() -> Boolean)?) -> Unit) : DisposableEffectResult {

    override fun dispose() {
        // Retire le gestionnaire de retour du lecteur.
        onRegisterBack(null)
    }
}
