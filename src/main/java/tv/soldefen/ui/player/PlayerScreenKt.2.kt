package tv.soldefen.ui.player

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.exoplayer.ExoPlayer
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import tv.soldefen.plex.preroll.ClipKind

// Row of transport controls in the player overlay: seek, play/pause, subtitles,
// French/audio, info, skip and stop.
@Composable
private fun FlowRowScope.PlayerControls(
    player: ExoPlayer,
    playFocus: FocusRequester,
    items: List<ClipPlay>,
    engAudioTrack: Map<Int, Int>,
    frAudioTrack: Map<Int, Int>,
    subRuns: Map<Int, List<List<Cue>>>,
    draft: Set<Int>,
    setDraft: (Set<Int>) -> Unit,
    srcLangTrack: Map<Int, Int>,
    scope: CoroutineScope,
    setPillText: (Int, Int, String, String, Boolean, Boolean) -> Unit,
    setUpload: (Int, String, Boolean, Boolean) -> Unit,
    launchUpload: (Int, List<String>, String) -> Job?,
    arrows: IntArray,
    onStop: () -> Unit,
    visible: MutableState<Boolean>,
    bump: MutableIntState,
    isPlaying: MutableState<Boolean>,
    subMenu: MutableState<String>,
    subSel: MutableIntState,
    subList: MutableState<List<SubCue>>,
    subCount: MutableState<Int>,
    numCue: MutableState<Int>,
    engCount: MutableState<Int>,
    chosenAl: MutableState<String>,
    selAudio: MutableState<Int>,
    subAlign: MutableState<Int>,
    frState: MutableState<Boolean>,
    infoShown: MutableState<Boolean>,
) {
    // Back 30 s, clamped so the target never goes below 0. At 12,000 ms this seeks to 0, not
    // -18,000.
    PlayerIcon(
        Glyph.Rew30,
        onClick = {
            player.seekTo((player.currentPosition - 30_000L).coerceAtLeast(0))
            revealControls(visible, bump)
        },
    )
    // Same clamp for 10 s back. At 4,000 ms this seeks to 0.
    PlayerIcon(
        Glyph.Rew10,
        onClick = {
            player.seekTo((player.currentPosition - 10_000L).coerceAtLeast(0))
            revealControls(visible, bump)
        },
    )
    // The glyph follows the isPlaying state, but the toggle reads player.isPlaying, so the action
    // follows the player rather than the drawn icon.
    PlayerIcon(
        if (isPlaying.value) Glyph.Pause else Glyph.Play,
        focusRequester = playFocus,
        onClick = {
            if (player.isPlaying) player.pause() else player.play()
            revealControls(visible, bump)
        },
    )
    // Forward 10 s. From 50,000 ms this seeks to 60,000 ms.
    PlayerIcon(
        Glyph.Fwd10,
        onClick = {
            player.seekTo(player.currentPosition + 10_000L)
            revealControls(visible, bump)
        },
    )
    // Forward 30 s. From 50,000 ms this seeks to 80,000 ms.
    PlayerIcon(
        Glyph.Fwd30,
        onClick = {
            player.seekTo(player.currentPosition + 30_000L)
            revealControls(visible, bump)
        },
    )
    // Sous-titres : sur un film avec sous-titres, le clic ouvre le sous-menu ;
    // sinon il passe à la piste de sous-titres suivante.
    PlayerIcon(
        Glyph.Subs,
        onAutoClick = { openSubMenu(player, items, visible, subMenu, engAudioTrack, subSel, subList, subCount) },
        onClick = {
            val clip = items.getOrNull(player.currentMediaItemIndex)
            if (clip != null && clip.kind == ClipKind.FEATURE && clip.subs.isNotEmpty()) {
                // Only a feature clip with at least one subtitle gets the menu. This path doesn't
                // call revealControls; it passes visible to openSubMenu instead.
                openSubMenu(player, items, visible, subMenu, engAudioTrack, subSel, subList, subCount, false)
            } else {
                // Non-feature clips, and features without subtitles, step to the next subtitle
                // track in place.
                cycleSubtitle(player, items, subMenu, numCue, engAudioTrack)
                // Only the cycle path reveals the controls here.
                revealControls(visible, bump)
            }
        },
    )
    // FR : force le français ; l'action secondaire ouvre le menu audio.
    PlayerIcon(
        Glyph.Fr,
        onAutoClick = { openAudioMenu(player, items, frAudioTrack, visible, subMenu, subSel, subList, engCount) },
        pillText = chosenAl.value,
        onClick = {
            forceFrench(player, items, subRuns, draft, frAudioTrack, setDraft, subMenu, chosenAl, engAudioTrack, srcLangTrack, scope, selAudio, subAlign, setPillText, setUpload, launchUpload, arrows, frState)
            revealControls(visible, bump)
        },
    )
    // Info : bascule l'affichage des informations.
    PlayerIcon(Glyph.Info, onClick = { infoShown.value = !infoShown.value; revealControls(visible, bump) })
    // Suivante : passe au média suivant de la liste, sauf sur le dernier.
    PlayerIcon(Glyph.Skip, onClick = {
        if (player.currentMediaItemIndex < items.lastIndex) player.seekToNextMediaItem()
        revealControls(visible, bump)
    })
    // Stop en dernier, à l'extrême droite.
    PlayerIcon(Glyph.Stop, onClick = onStop)
}
