package tv.soldefen.ui.player

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import io.github.solrivo.libmpvkt.HwdecMode
import io.github.solrivo.libmpvkt.LoadFileMode
import io.github.solrivo.libmpvkt.MpvCommands
import io.github.solrivo.libmpvkt.MpvProperties
import io.github.solrivo.libmpvkt.MpvTrack
import io.github.solrivo.libmpvkt.SubAddMode
import io.github.solrivo.libmpvkt.TrackSelection
import io.github.solrivo.libmpvkt.TrackType
import io.github.solrivo.libmpvkt.getOrNull
import io.github.solrivo.libmpvkt.view.MpvOptions
import io.github.solrivo.libmpvkt.view.MpvView
import io.github.solrivo.libmpvkt.view.SurfaceType
import java.net.URLDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.text.Charsets
import tv.soldefen.plex.preroll.ClipKind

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
    val view = MpvPlayerScreen_lambda_54(activeMpv)
    if (view != null) {
        val mpv = view.mpv
        if (mpv != null) {
            val playlistPos = mpv.get(MpvProperties.PlaylistPos).getOrNull()
            // An unknown playlist position is treated as the first clip.
            val clipIndex = if (playlistPos != null) playlistPos.toInt() else 0
            val clip = list.getOrNull(clipIndex)
            if (clip != null) {
                if (clip.kind == ClipKind.FEATURE && clip.subs.isNotEmpty()) {
                    if (index <= 0) {
                        mpv.command(MpvCommands.set(MpvProperties.Sid, TrackSelection.No))
                        chosenSubs[clipIndex] = 0
                        scope.launch { onSubtitleChosen(clip, 0) }
                        MpvPlayerScreen_lambda_4(notice, "Sous-titres : désactivés")
                        return
                    }
                    // Turning subtitles off is handled above and works on any stream; picking a
                    // specific subtitle requires a direct clip.
                    if (!clip.direct) {
                        MpvPlayerScreen_lambda_4(notice, "Choix de sous-titres impossible dans ce flux")
                        return
                    }
                    // A position past the last subtitle does nothing and shows no notice.
                    val sub = clip.subs.getOrNull(index - 1)
                    if (sub == null) {
                        return
                    }
                    // External subtitle: load it from its URL
                    if (sub.url.isNotBlank()) {
                        // A blank language is sent as "und" in both trailing arguments.
                        mpv.command(
                            MpvCommands.subAdd(
                                sub.url,
                                SubAddMode.Select,
                                sub.language.ifBlank { "und" },
                                sub.language.ifBlank { "und" }
                            )
                        )
                        // The map is keyed by playlist index and stores the subtitle's id, or 0
                        // when subtitles are off.
                        chosenSubs[clipIndex] = sub.id
                        // The callback runs in a coroutine, so the notice appears without waiting
                        // for it.
                        scope.launch { onSubtitleChosen(clip, sub.id) }
                        MpvPlayerScreen_lambda_4(notice, "Sous-titres : " + sub.label)
                        return
                    }
                    // Embedded subtitle: find the matching mpv track
                    val tracks = mpv.get(MpvProperties.TrackList).getOrNull() ?: emptyList()
                    val subTracks = tracks.filter { it.type == TrackType.Sub }
                    val track: MpvTrack?
                    if (subTracks.size == clip.subs.size) {
                        // With equal counts, mpv's subtitle tracks are assumed to come in the same
                        // order as clip.subs.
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
                    if (track == null) {
                        MpvPlayerScreen_lambda_4(notice, "Ce sous-titre n'est pas lisible dans ce flux")
                        return
                    }
                    mpv.command(MpvCommands.set(MpvProperties.Sid, TrackSelection.Id(track.id)))
                    chosenSubs[clipIndex] = sub.id
                    scope.launch { onSubtitleChosen(clip, sub.id) }
                    MpvPlayerScreen_lambda_4(notice, "Sous-titres : " + sub.label)
                    return
                }
                // Reached for non-feature clips and for clips without subtitles.
                MpvPlayerScreen_lambda_4(notice, "Aucun sous-titre à choisir")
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
    val view = MpvPlayerScreen_lambda_54(activeMpv)
    val playlistPos = view?.mpv?.get(MpvProperties.PlaylistPos)?.getOrNull()
    // Without a view or a playlist position, the tracked current index is used instead.
    val currentClipIndex = playlistPos?.toInt() ?: MpvPlayerScreen_lambda_46(currentIndex)
    val currentClip = list.getOrNull(currentClipIndex)
    if (currentClip == null) {
        return
    }
    if (currentClip.kind != ClipKind.FEATURE || currentClip.subs.isEmpty()) {
        MpvPlayerScreen_lambda_4(notice, "Aucun sous-titre disponible")
    } else {
        // Steps one past the current position and wraps to 0 (off) after the last subtitle. With 3
        // subtitles: off→1→2→3→off, since (3 + 1) % 4 = 0.
        chooseSub(
            list, chosenSubs, scope, activeMpv, notice, onSubtitleChosen,
            (MpvPlayerScreen_subPosition(chosenSubs, currentClipIndex, currentClip) + 1) % (currentClip.subs.size + 1)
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
    subMenuFocus: MutableState<Boolean>,
    subMenuOpen: MutableState<Boolean>
) {
    val view = MpvPlayerScreen_lambda_54(activeMpv)
    val playlistPos = view?.mpv?.get(MpvProperties.PlaylistPos)?.getOrNull()
    val currentClipIndex = playlistPos?.toInt() ?: MpvPlayerScreen_lambda_46(currentIndex)
    val currentClip = list.getOrNull(currentClipIndex)
    if (currentClip == null) {
        return
    }
    if (currentClip.kind != ClipKind.FEATURE || currentClip.subs.isEmpty()) {
        MpvPlayerScreen_lambda_4(notice, "Aucun sous-titre à choisir")
        return
    }
    // The menu cursor opens on the clip's current subtitle position.
    MpvPlayerScreen_lambda_13(subCursor, MpvPlayerScreen_subPosition(chosenSubs, currentClipIndex, currentClip))
    controlsVisible.value = false
    MpvPlayerScreen_lambda_52(subMenuFocus, true)
    MpvPlayerScreen_lambda_10(subMenuOpen, true)
}

private fun backPressed(
    controlsVisible: MutableState<Boolean>,
    overlayOpen: MutableState<Boolean>,
    subMenuOpen: MutableState<Boolean>,
    revealTimer: MutableIntState
) {
    // Back closes an open overlay or menu first, then hides visible controls, and only otherwise
    // reveals them.
    if (MpvPlayerScreen_lambda_6(overlayOpen) || MpvPlayerScreen_lambda_9(subMenuOpen)) {
        MpvPlayerScreen_lambda_7(overlayOpen, false)
        MpvPlayerScreen_lambda_10(subMenuOpen, false)
    } else if (controlsVisible.value) {
        controlsVisible.value = false
    } else {
        MpvPlayerScreen_reveal(controlsVisible, revealTimer)
    }
}

private fun createMpvView(
    profile: String,
    list: List<ClipPlay>,
    boxScope: BoxScope,
    activeMpv: MutableState<MpvView?>,
    context: Context
): MpvView {
    val mpvView = MpvView(context)
    mpvView.initialize(
        MpvOptions(
            surfaceType = if (profile == "normal") SurfaceType.Texture else SurfaceType.Surface,
            hwdec = HwdecMode.MediacodecCopy,
            profile = "fast"
        )
    )
    // Subtitle styling is set before any file loads, so it already applies to the first clip.
    MpvPlayerScreen_lambda_90_0_0_0_opt(boxScope, mpvView, "sub-color", "#FFFFFFFF")
    MpvPlayerScreen_lambda_90_0_0_0_opt(boxScope, mpvView, "sub-back-color", "#A6000000")
    MpvPlayerScreen_lambda_90_0_0_0_opt(boxScope, mpvView, "sub-border-style", "background-box")
    MpvPlayerScreen_lambda_90_0_0_0_opt(boxScope, mpvView, "sub-border-color", "#FF000000")
    MpvPlayerScreen_lambda_90_0_0_0_opt(boxScope, mpvView, "sub-border-size", "1")
    MpvPlayerScreen_lambda_90_0_0_0_opt(boxScope, mpvView, "sub-ass-override", "force")
    if (profile == "direct") {
        MpvPlayerScreen_lambda_90_0_0_0_opt(boxScope, mpvView, "hwdec", "mediacodec")
        MpvPlayerScreen_lambda_90_0_0_0_opt(boxScope, mpvView, "vo", "mediacodec_embed")
    } else if (profile == "light") {
        // The "light" profile falls back to copy decoding and turns off costly scaling and HDR
        // processing.
        MpvPlayerScreen_lambda_90_0_0_0_opt(boxScope, mpvView, "hwdec", "mediacodec,mediacodec-copy")
        MpvPlayerScreen_lambda_90_0_0_0_opt(boxScope, mpvView, "scale", "bilinear")
        MpvPlayerScreen_lambda_90_0_0_0_opt(boxScope, mpvView, "dscale", "bilinear")
        MpvPlayerScreen_lambda_90_0_0_0_opt(boxScope, mpvView, "cscale", "bilinear")
        MpvPlayerScreen_lambda_90_0_0_0_opt(boxScope, mpvView, "tone-mapping", "clip")
        MpvPlayerScreen_lambda_90_0_0_0_opt(boxScope, mpvView, "hdr-compute-peak", "no")
        MpvPlayerScreen_lambda_90_0_0_0_opt(boxScope, mpvView, "interpolation", "no")
        MpvPlayerScreen_lambda_90_0_0_0_opt(boxScope, mpvView, "deband", "no")
        MpvPlayerScreen_lambda_90_0_0_0_opt(boxScope, mpvView, "sigmoid-upscaling", "no")
        MpvPlayerScreen_lambda_90_0_0_0_opt(boxScope, mpvView, "correct-downscaling", "no")
    }
    // The first non-blank token found in the clip URLs is also sent as an HTTP header
    val playToken = list.firstNotNullOfOrNull { clip ->
        clip.url.substringAfter("X-Plex-Token=", "").substringBefore("&").takeIf { it.isNotBlank() }
    } ?: ""
    // The header is set before any playFile call so the first request already carries it.
    if (playToken.isNotBlank()) {
        mpvView.mpv?.set(
            MpvProperties.HttpHeaderFields,
            listOf("X-Plex-Token: " + URLDecoder.decode(playToken, Charsets.UTF_8.name()))
        )
    }
    // The first clip replaces the playlist and the rest are appended, so mpv's playlist position
    // equals the index into list; the subtitle functions rely on this.
    list.forEachIndexed { i, clip ->
        mpvView.playFile(clip.url, if (i == 0) LoadFileMode.Replace else LoadFileMode.Append)
    }
    mpvView.setPaused(false)
    // Keeping the view unfocusable leaves key focus with the surrounding Compose UI.
    mpvView.setFocusable(false)
    mpvView.setFocusableInTouchMode(false)
    // The view is published only once options, header and playlist are in place.
    MpvPlayerScreen_lambda_55(activeMpv, mpvView)
    return mpvView
}
