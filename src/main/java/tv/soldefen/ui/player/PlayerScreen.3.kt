package tv.soldefen.ui.player

import android.content.Context
import android.view.ViewGroup
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import tv.soldefen.player.AspectMode
import tv.soldefen.plex.preroll.ClipKind

private fun diagnosticsText(player: ExoPlayer, list: List<ClipPlay>, relaunched: Map<Int, String>, chosenSubs: Map<Int, Int>, embeddedSubs: Map<Int, Int>, sideSubs: Map<Int, Int>, chosenAudio: Map<Int, Int>, firstFrame: MutableState<Boolean>, switchedSubs: Set<Int>, message: MutableState<String>, decoder: MutableState<String>, stalls: MutableIntState, lastChangeState: MutableState<String>, errorState: MutableState<String>, streamTest: MutableState<String>): String {
    val currentMediaItemIndex = player.currentMediaItemIndex
    val play = list.getOrNull(currentMediaItemIndex)
    // With no ClipPlay for the current index, the diagnostics are empty.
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
    // "direct" needs both a direct play and no relaunch entry; any relaunch entry also adds "
    // (relancé)".
    lines.add("Appli 1.5.4 · ExoPlayer · " + (if (play.direct && relaunched[currentMediaItemIndex] == null) "direct" else "converti") + (if (relaunched[currentMediaItemIndex] != null) " (relancé)" else ""))
    // A missing query becomes an empty string, so it shows the no-parameter text;
    // "directStream=1&protocol=hls" shows as "directStream=1".
    lines.add("Demande Plex : " + requestParams.ifBlank { "aucun paramètre (lecture directe)" })
    val effectivePlay = effective(list, relaunched, switchedSubs, chosenSubs, embeddedSubs, sideSubs, currentMediaItemIndex)
    lines.add("ST appli : départ=" + play.subStart + " choisi=" + chosenSubs[currentMediaItemIndex] + " incrusté=" + embeddedSubs[currentMediaItemIndex] + " annexe=" + sideSubs[currentMediaItemIndex] + " mode=" + effectivePlay?.textMode + " liste=" + play.subs.size + " message=\"" + statusMessage(message) + "\"")
    // Media3's text track type is 3, so this checks whether text rendering is switched off as a
    // whole.
    val textDisabled = player.trackSelectionParameters.disabledTrackTypes.contains(3)
    val textTracks = ArrayList<String>()
    for (group in player.currentTracks.groups) {
        // Only text groups (type 3) are listed, one line per track, with " SEL" when selected and
        // " NON-LU" when the track is unsupported.
        if (group.type != 3) {
            continue
        }
        for (i in 0 until group.length) {
            textTracks.add("  " + (group.getTrackFormat(i).language ?: "?") + " " + (group.getTrackFormat(i).sampleMimeType ?: group.getTrackFormat(i).codecs ?: "?") + " f=" + group.getTrackFormat(i).selectionFlags + (if (group.isTrackSelected(i)) " SEL" else "") + (if (!group.isTrackSupported(i)) " NON-LU" else ""))
        }
    }
    val videoFormat = player.videoFormat
    if (videoFormat != null) {
        // Media3 uses -1 for an unknown frame rate or bitrate, so the rate is only printed when
        // positive and the bitrate is clamped to 0.
        lines.add("Vidéo reçue : " + videoFormat.sampleMimeType + " " + (videoFormat.codecs ?: "") + " " + videoFormat.width + "×" + videoFormat.height + " " + (if (videoFormat.frameRate > 0) String.format("%.2f i/s", videoFormat.frameRate) else "") + " " + rateLabel(videoFormat.bitrate.toLong().coerceAtLeast(0L)) + (if (videoFormat.colorInfo != null) " transfert=" + videoFormat.colorInfo!!.colorTransfer + " bits=" + videoFormat.colorInfo!!.lumaBitdepth else ""))
    }
    // Software decoders are recognised by their name
    val isSoftware = decoderName(decoder).contains("google", true) || decoderName(decoder).contains("c2.android", true) || decoderName(decoder).contains("sw", true)
    val videoDecoderCounters = player.videoDecoderCounters
    // Media3 asks for this call before the counters are read, so values written by the playback
    // thread are visible here.
    videoDecoderCounters?.ensureUpdated()
    lines.add("Décodeur : " + decoderName(decoder).ifBlank { "?" } + (if (decoderName(decoder).isNotBlank()) (if (isSoftware) " (logiciel ?)" else " (matériel)") else ""))
    // The buffered duration is in milliseconds and is cut to whole seconds: 12 500 ms shows as 12
    // s.
    lines.add("Images : affichées=" + (videoDecoderCounters?.renderedOutputBufferCount ?: 0) + " perdues=" + (videoDecoderCounters?.droppedBufferCount ?: 0) + " ignorées=" + (videoDecoderCounters?.skippedOutputBufferCount ?: 0) + " · coupures=" + stallCount(stalls) + " · tampon=" + player.totalBufferedDuration / 1000 + " s")
    lines.add("ExoPlayer texte : " + (if (textDisabled) "désactivé" else "actif") + " · " + textTracks.size + " piste(s)")
    // At most six tracks are listed, while the line above still gives the full count.
    lines.addAll(textTracks.take(6))
    lines.add("Audio : " + play.audios.joinToString(" ") { "#" + it.id + "=" + it.language.ifBlank { "?" } } + " · demandé=#" + chosenAudio[currentMediaItemIndex] + " · lu=" + selectedAudioLanguage(player).ifBlank { "?" })
    if (lastChange(lastChangeState).isNotBlank()) {
        lines.add("Dernier changement : " + lastChange(lastChangeState))
    }
    val playbackState = player.playbackState
    val playWhenReady = player.playWhenReady
    // Media3 states 1, 2 and 3 are idle, buffering and ready; any other value, including 4
    // (ended), shows as "terminé".
    lines.add("Lecteur : " + (if (playbackState != 1) (if (playbackState != 2) (if (playbackState != 3) "terminé" else "prêt") else "préparation") else "inactif") + " · lecture voulue=" + playWhenReady + " · image reçue=" + firstFrame.value + (if (errorText(errorState).isNotBlank()) " · erreur : " + errorText(errorState) else ""))
    if (streamTestResult(streamTest).isNotBlank()) {
        lines.add("Test du flux : " + streamTestResult(streamTest))
    }
    lines.add(play.diag)
    return lines.joinToString("\n")
}

private fun cycleSub(player: ExoPlayer, list: List<ClipPlay>, message: MutableState<String>, pendingSub: MutableState<Int?>, chosenSubs: Map<Int, Int>) {
    val currentMediaItemIndex = player.currentMediaItemIndex
    val play = list.getOrNull(currentMediaItemIndex)
    if (play == null) {
        return
    }
    // Only FEATURE clips with at least one subtitle cycle; any other clip just gets a message.
    if (play.kind !== ClipKind.FEATURE || play.subs.isEmpty()) {
        setMessage(message, cycleText(player))
        return
    }
    // A pending choice wins over the committed one, so repeated presses advance from the last
    // press before it is applied.
    val current = subChoice(pendingSub) ?: subPosition(chosenSubs, currentMediaItemIndex, play)
    val incremented = current + 1
    // Position 0 stands for subtitles off
    val next = incremented % (play.subs.size + 1)
    // With 3 subtitles, positions run 0..3, and pressing from 3 gives 4 % 4 = 0, which is off.
    setSubChoice(pendingSub, next)
    setMessage(message, "Sous-titres : " + subLabel(play, next))
}

private fun openSubMenu(player: ExoPlayer, list: List<ClipPlay>, controlsVisible: MutableState<Boolean>, message: MutableState<String>, chosenSubs: Map<Int, Int>, subMenuPosition: MutableIntState, subMenuPinned: MutableState<Boolean>, subMenuOpen: MutableState<Boolean>, pinned: Boolean = true) {
    val currentMediaItemIndex = player.currentMediaItemIndex
    val play = list.getOrNull(currentMediaItemIndex)
    if (play == null) {
        return
    }
    if (play.kind !== ClipKind.FEATURE || play.subs.isEmpty()) {
        setMessage(message, "Aucun sous-titre à choisir")
        return
    }
    // The menu opens on the subtitle already committed for this item, not on a pending one.
    setSubPosition(subMenuPosition, subPosition(chosenSubs, currentMediaItemIndex, play))
    // Controls are hidden so only the menu is on screen.
    controlsVisible.value = false
    setSubMenuPinned(subMenuPinned, pinned)
    setSubMenuOpen(subMenuOpen, true)
}

private fun DisposableEffectScope.playerEffect(player: ExoPlayer, list: List<ClipPlay>, trackIndexes: IntArray, relaunched: Map<Int, String>, switchedSubs: Set<Int>, chosenSubs: Map<Int, Int>, firstFrame: MutableState<Boolean?>, forceTextRenderer: MutableState<Boolean?>, embeddedSubs: Map<Int, Int>, sideSubs: Map<Int, Int>, chosenAudio: Map<Int, Int>, message: MutableState<String>, scope: CoroutineScope, fallbackOnly: Boolean, saveProgress: () -> Unit, startPosition: MutableState<Long>, loadCount: MutableIntState, lastChangeState: MutableState<String>, errorState: MutableState<String>, playing: MutableState<Boolean>, streamTest: MutableState<String>, retry: (Any?, Any?, Any?, Any?) -> Unit, prepareAndPlay: (Any?, Any?, Any?) -> Unit, saveOnPause: () -> Unit, setSub: (Any?, Any?, Any?, Any?) -> Unit, resumePosition: MutableState<Long>, duration: MutableLongState, decoder: MutableState<String>, stalls: MutableIntState): DisposableEffectResult {
    val listener = PlayerListener(list, player, trackIndexes, relaunched, switchedSubs, chosenSubs, firstFrame, forceTextRenderer, embeddedSubs, sideSubs, chosenAudio, message, scope, fallbackOnly, saveProgress, startPosition, loadCount, lastChangeState, errorState, playing, streamTest, retry, prepareAndPlay, saveOnPause, setSub, resumePosition)
    player.addListener(listener)
    val booleanRef = Ref.BooleanRef()
    val playerStatsListener = PlayerStatsListener(duration, decoder, booleanRef, stalls)
    player.addAnalyticsListener(playerStatsListener)
    // Both listeners go to the returned PlayerDisposable, which runs when the effect leaves
    // composition.
    return PlayerDisposable(list, player, setSub, listener, playerStatsListener)
}

private fun diagDecoderSetter(decoder: MutableState<String>, s: String) {
    setDiagText(decoder, s)
}

private fun DisposableEffectScope.menuBackEffect(registerBack: ((() -> Boolean)?) -> Unit, controlsVisible: MutableState<Boolean>): DisposableEffectResult {
    // Back first hides the controls when they are shown
    registerBack.invoke {
        if (controlsVisible.value) {
            controlsVisible.value = false
            true
        } else {
            // Returning false reports back as not handled here.
            false
        }
    }
    return PlayerMenuDisposable(registerBack)
}

private fun reveal(controlsVisible: MutableState<Boolean>, revealCounter: MutableIntState) {
    controlsVisible.value = true
    // The counter changes on every reveal, even when controls were already visible, so each reveal
    // is a new value.
    setRevealCount(revealCounter, revealCount(revealCounter) + 1)
}

private fun menuTap(controlsVisible: MutableState<Boolean>, audioMenuOpen: MutableState<Boolean>, subMenuOpen: MutableState<Boolean>, revealCounter: MutableIntState) {
    // A tap does one thing: close open menus first, else hide controls, else reveal them.
    if (isAudioMenuOpen(audioMenuOpen) || isSubMenuOpen(subMenuOpen)) {
        setAudioMenuOpen(audioMenuOpen, false)
        setSubMenuOpen(subMenuOpen, false)
    } else if (controlsVisible.value) {
        controlsVisible.value = false
    } else {
        reveal(controlsVisible, revealCounter)
    }
}

private fun createPlayerView(player: ExoPlayer, aspect: AspectMode, firstFrame: MutableState<Boolean?>, stretchFallback: Boolean, list: List<ClipPlay>, relaunched: Map<Int, String>, switchedSubs: Set<Int>, chosenSubs: Map<Int, Int>, embeddedSubs: Map<Int, Int>, sideSubs: Map<Int, Int>, message: MutableState<String>, ctx: Context): PlayerView {
    return PlayerView(ctx).also { playerView ->
        playerView.setPlayer(player)
        playerView.setUseController(false)
        playerView.setFocusable(false)
        // Styles carried in the stream are ignored, so the style set below always applies.
        playerView.getSubtitleView()?.setApplyEmbeddedStyles(false)
        // The arguments are foreground, background, window colour, edge type and edge colour; the
        // null typeface keeps the default.
        playerView.getSubtitleView()?.setStyle(CaptionStyleCompat(-1, -1509949440, 0, 1, -16777216, null))
        // -1 is MATCH_PARENT in both directions.
        playerView.setLayoutParams(ViewGroup.LayoutParams(-1, -1))
        // Media3 resize modes: 4 zooms, 3 fills, 0 fits; the fixed ratios and AUTO all use fit
        // here.
        playerView.setResizeMode(when (aspect) {
            AspectMode.FULL -> 4
            AspectMode.STRETCH -> 3
            AspectMode.R4_3, AspectMode.R16_9, AspectMode.AUTO -> 0
        })
        // A one-element array and an IntRef act as mutable boxes shared by the posted runnable and
        // the listener.
        val enforcedRatio = floatArrayOf(0.0f)
        val enforceCount = Ref.IntRef()
        // post queues the runnable on the view's UI thread message queue, so it runs later rather
        // than inside this factory.
        playerView.post(PlayerEnforce(playerView, enforcedRatio, enforceCount))
        player.addListener(PlayerStateListener(firstFrame, enforceCount, player, stretchFallback, enforcedRatio, list, relaunched, switchedSubs, chosenSubs, embeddedSubs, sideSubs, message))
    }
}

private fun chooseAudioAction(player: ExoPlayer, list: List<ClipPlay>, relaunched: Map<Int, String>, switchedSubs: Set<Int>, chosenSubs: Map<Int, Int>, onAudioChosen: (Any?) -> Unit, audioMenuOpen: MutableState<Boolean>, firstFrame: MutableState<Boolean>, lastChangeState: MutableState<String>, chosenAudio: Map<Int, Int>, audioRetries: Map<Int, Int>, scope: CoroutineScope, pendingSub: MutableState<Int?>, forceTextRenderer: MutableState<Boolean>, cleanRetry: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit, startRetry: (Any?, Any?, Any?, Any?) -> Unit, prepareAndPlay: (Any?, Any?, Any?) -> Unit, trackIndexes: IntArray, message: MutableState<String>, index: Int) {
    chooseAudio(player, list, relaunched, switchedSubs, chosenSubs, onAudioChosen, audioMenuOpen, firstFrame, lastChangeState, chosenAudio, audioRetries, scope, pendingSub, forceTextRenderer, cleanRetry, startRetry, prepareAndPlay, trackIndexes, message, index)
}

private fun chooseSubAction(subMenuOpen: MutableState<Boolean>, player: ExoPlayer, list: List<ClipPlay>, relaunched: Map<Int, String>, chosenSubs: Map<Int, Int>, embeddedSubs: Map<Int, Int>, scope: CoroutineScope, sideSubs: Map<Int, Int>, chosenAudio: Map<Int, Int>, firstFrame: MutableState<Boolean>, prepareAndPlay: (Any?, Any?, Any?) -> Unit, trackIndexes: IntArray, retry: MutableState<Boolean>, forceTextRenderer: MutableState<Boolean>, cleanRetry: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit, startRetry: (Any?, Any?, Any?, Any?) -> Unit, message: MutableState<String>, index: Int) {
    // The menu is closed before the choice is applied.
    setSubMenuOpen(subMenuOpen, false)
    chooseSub(player, list, relaunched, chosenSubs, embeddedSubs, scope, sideSubs, chosenAudio, firstFrame, prepareAndPlay, trackIndexes, retry, forceTextRenderer, cleanRetry, startRetry, message, index)
}

private fun seekByFraction(player: ExoPlayer, duration: MutableLongState, f: Float) {
    // An unknown or zero duration means no seek; with f = 0.25 and 3 600 000 ms, playback goes to
    // 900 000 ms.
    if (durationMs(duration) > 0) {
        player.seekTo((f * durationMs(duration)).toLong())
    }
}
