package tv.soldefen.ui.player

import io.github.solrivo.libmpvkt.MpvCommands
import io.github.solrivo.libmpvkt.MpvProperties
import io.github.solrivo.libmpvkt.MpvTrack
import io.github.solrivo.libmpvkt.SubAddMode
import io.github.solrivo.libmpvkt.TrackSelection
import io.github.solrivo.libmpvkt.TrackType
import io.github.solrivo.libmpvkt.view.MpvView

// ─── helpers ───────────────────────────────────────────────────────────────

/** Compares language tags by their base code (the part before '-'), also
 *  accepting a match on the first 2 chars, so "en" matches "eng". */
private fun sameLanguage(track: String?, wanted: String): Boolean {
    // A blank wanted tag never matches, so a clip without textLanguage ends with subtitles
    // switched off.
    if (wanted.isBlank()) return false
    val t = (track ?: "").lowercase().substringBefore('-')
    if (t.isBlank()) return false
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
    if (!clip.direct) return
    val mpv = view.mpv ?: return

    if (clip.audioLanguage.isNotBlank()) {
        val audio = tracks.filter { it.type == TrackType.Audio }
        // Prefers a default-flagged track in the wanted language. With no language match, aid is
        // not set and mpv keeps its current audio track.
        val match =
            audio.firstOrNull { sameLanguage(it.lang, clip.audioLanguage) && it.isDefault }
                ?: audio.firstOrNull { sameLanguage(it.lang, clip.audioLanguage) }
        if (match != null) mpv.command(MpvCommands.set(MpvProperties.aid, TrackSelection.Id(match.id)))
    }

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
        // An external subtitle URL overrides textMode, even "off", and later calls skip the
        // embedded-track pick, so the added track stays selected.
        return
    }

    if (clip.textMode == "off") {
        mpv.command(MpvCommands.set(MpvProperties.sid, TrackSelection.No))
        return
    }

    // "on" / "forced" / unknown — pick the first matching text track by
    // language + forced + codec, then by language + forced only.
    val text = tracks.filter { it.type == TrackType.Sub }
    val forced = clip.textMode == "forced"
    val match =
        text.firstOrNull {
            // isForced must equal the mode, so "on" and unknown modes never pick a forced track.
            sameLanguage(it.lang, clip.textLanguage) &&
                it.isForced == forced &&
                (clip.subtitleCodec.isBlank() || it.codec.equals(clip.subtitleCodec, ignoreCase = true))
        } ?: text.firstOrNull {
            sameLanguage(it.lang, clip.textLanguage) && it.isForced == forced
        }
    if (match != null) {
        mpv.command(MpvCommands.set(MpvProperties.sid, TrackSelection.Id(match.id)))
    } else {
        // With no match, subtitles are turned off rather than left on mpv's own choice.
        mpv.command(MpvCommands.set(MpvProperties.sid, TrackSelection.No))
    }
}
