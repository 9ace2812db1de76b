package tv.soldefen.ui.player

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import io.github.solrivo.libmpvkt.MpvCommands
import io.github.solrivo.libmpvkt.SeekMode
import io.github.solrivo.libmpvkt.SeekPrecision
import io.github.solrivo.libmpvkt.view.MpvView
import kotlinx.coroutines.CoroutineScope

// Sets an mpv option, ignoring any failure.
private fun BoxScope.opt(view: MpvView, name: String, value: String) {
    // A null mpv handle or a rejected option is silently skipped.
    runCatching { view.mpv?.setString(name, value) }
}

private fun audioChoiceClick(
    clips: List<ClipPlay>,
    audioStreamIds: SnapshotStateMap<Int, Int>,
    onClipReloaded: (ClipPlay) -> Unit,
    mpvView: MutableState<MpvView?>,
    osdText: MutableState<String>,
    audioMenuOpen: MutableState<Boolean>,
): (Int) -> Unit = { choice ->
    chooseAudio(clips, audioStreamIds, onClipReloaded, mpvView, osdText, audioMenuOpen, choice)
}

/**
 * The subtitle menu closes before the choice is applied. The audio variant hands audioMenuOpen to
 * chooseAudio instead.
 */
private fun subChoiceClick(
    subMenuOpen: MutableState<Boolean>,
    clips: List<ClipPlay>,
    subStreamIds: Map<Int, Int>,
    scope: CoroutineScope,
    mpvView: MutableState<MpvView?>,
    osdText: MutableState<String>,
    onSubtitle: (ClipPlay, Int, Boolean) -> Unit,
): (Int) -> Unit = { choice ->
    subMenuOpen.value = false
    chooseSub(clips, subStreamIds, scope, mpvView, osdText, onSubtitle, choice)
}

@Composable
private fun FlowRowScope.playerControlIcons(
    playFocus: FocusRequester,
    clips: List<ClipPlay>,
    subStreamIds: Map<Int, Int>,
    scope: CoroutineScope,
    onSubtitle: (ClipPlay, Int, Boolean) -> Unit,
    onClipReloaded: (ClipPlay) -> Unit,
    onBack: () -> Unit,
    mpvView: MutableState<MpvView?>,
    controlsVisible: MutableState<Boolean>,
    controlsTick: MutableIntState,
    playing: MutableState<Boolean>,
    clipIndex: MutableIntState,
    osdText: MutableState<String>,
    menuIndex: MutableIntState,
    menuTitle: MutableState<String>,
    subMenuOpen: MutableState<Boolean>,
    audioStreamIds: SnapshotStateMap<Int, Int>,
    audioMenuOpen: MutableState<Boolean>,
    showClipInfo: MutableState<Boolean>,
) {
    fun seek(delta: Double) {
        // Keyframe precision lands on the nearest keyframe, so the jump may differ from delta.
        // Nothing happens while no view is attached.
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
            openSubMenu(clips, controlsVisible, mpvView, clipIndex, osdText, subStreamIds, menuIndex, menuTitle, subMenuOpen)
        }
    }
    // The state holders are read when tapped, not captured as values, so only the listed inputs
    // rebuild the lambda.
    val onSubCycle = remember(clips, subStreamIds, scope, onSubtitle) {
        {
            cycleSub(clips, mpvView, clipIndex, osdText, subStreamIds, scope, onSubtitle)
            reveal(controlsVisible, controlsTick)
        }
    }
    PlayerIcon(glyph = Glyph.Subs, onMenu = onSubMenu, onClick = onSubCycle)
    // French audio: a tap forces French, the menu opens the audio list.
    val onAudioMenu = remember(clips) {
        {
            openAudioMenu(clips, audioStreamIds, controlsVisible, mpvView, clipIndex, osdText, menuIndex, menuTitle, audioMenuOpen)
        }
    }
    // Badge: language of the selected audio stream ("fr" for the clip's French stream),
    // the clip's own language when no stream is selected, FR when blank.
    val curClip = clips.getOrNull(clipIndex.intValue)
    // Badge language: no stored stream means the clip's own audioLanguage. A stream equal to
    // frStreamId (only when above 0) means "fr". Any other stream uses the language of the
    // matching audio entry, or null if none matches.
    val curStream = audioStreamIds[clipIndex.intValue]
    val langNow = if (curStream == null) curClip?.audioLanguage
        else if (curClip != null && curStream == curClip.frStreamId && curStream > 0) "fr"
        else curClip?.audios?.find { it.id == curStream }?.language
    // A null or blank tag falls back to "FR", so the badge is never empty.
    val badge = langNow.langTag().ifBlank { "FR" }
    val onForceFr = remember(clips, onClipReloaded) {
        {
            forceFrench(clips, audioStreamIds, onClipReloaded, mpvView, osdText)
            reveal(controlsVisible, controlsTick)
        }
    }
    PlayerIcon(glyph = Glyph.Fr, onMenu = onAudioMenu, badge = badge, onClick = onForceFr)
    // Clip info toggle
    PlayerIcon(glyph = Glyph.Info, onClick = { showClipInfo.value = !showClipInfo.value; reveal(controlsVisible, controlsTick) })
    // Skip moves to the next mpv playlist entry and keeps the controls shown.
    PlayerIcon(glyph = Glyph.Skip, onClick = { mpvView.value?.mpv?.command(MpvCommands.playlistNext()); reveal(controlsVisible, controlsTick) })
    // Stop only calls onBack and does not touch playback here.
    PlayerIcon(glyph = Glyph.Stop, onClick = { onBack() })
}
