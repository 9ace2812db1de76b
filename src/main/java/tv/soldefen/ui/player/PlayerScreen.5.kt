package tv.soldefen.ui.player

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import java.net.HttpURLConnection
import java.net.URL

/** Code langue ISO 639-1 (2 lettres) depuis un code ISO639-2 ou tag BCP-47 : "fra"->"fr", "eng"->"en". */
private fun lang2(code: String?): String {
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
    if (wanted.isBlank()) return false
    val t = (trackLang ?: "").lowercase().substringBefore('-')
    // An undetermined or empty track language never matches, even when the wanted language is set.
    if (t.isBlank() || t == "und") return false
    // A three-letter and a two-letter code match on their first two letters, e.g. "fre" against
    // "fr" or "eng-US" against "en".
    return t == wanted || t.take(2) == wanted.take(2)
}

private fun sameCodec(f: Format, codec: String): Boolean {
    // A blank codec accepts every format, so the first pass in applyTracks then behaves like the
    // language-only pass.
    if (codec.isBlank()) return true
    val mime = f.sampleMimeType.orEmpty().lowercase()
    val codecs = f.codecs.orEmpty().lowercase()
    val c = codec.lowercase()
    if (mime.contains(c) || codecs.contains(c)) return true
    if (c == "eac3" && (mime.contains("eac3") || codecs.contains("ec-3") || mime.contains("ec-3"))) return true
    if (c == "ac3" && (mime.contains("ac3") || codecs.contains("ac-3"))) return true
    // "dca" and "dts" both match on "dts" in the MIME type or codecs string.
    if (c == "dca" || c == "dts") if (mime.contains("dts") || codecs.contains("dts")) return true
    if (c == "truehd" && (mime.contains("truehd") || mime.contains("true-hd"))) return true
    if (c == "srt" && (mime.contains("subrip") || mime.contains("srt"))) return true
    if (c == "pgs" && (mime.contains("pgs") || codecs.contains("pgs"))) return true
    return false
}

private fun pickTrack(player: ExoPlayer, type: Int, predicate: (Format) -> Boolean): TrackPick? {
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
fun applyTracks(player: ExoPlayer, clip: ClipPlay) {
    // Both types are cleared first so that an override left by an earlier clip cannot survive when
    // this clip's track is not found.
    val params = player.trackSelectionParameters.buildUpon()
        .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
        .clearOverridesOfType(C.TRACK_TYPE_TEXT)

    // --- Audio : la piste exacte (langue + codec), sinon la langue seule.
    if (clip.audioLanguage.isNotBlank()) {
        // The first pass needs both language and codec; the second relaxes to language alone. An
        // override is therefore always the first supported match in group order.
        val audio = pickTrack(player, C.TRACK_TYPE_AUDIO) {
            sameLanguage(it.language, clip.audioLanguage) && sameCodec(it, clip.audioCodec)
        } ?: pickTrack(player, C.TRACK_TYPE_AUDIO) {
            sameLanguage(it.language, clip.audioLanguage)
        }
        if (audio != null) {
            params.setOverrideForType(TrackSelectionOverride(audio.group, listOf(audio.index)))
        } else {
            // piste absente → préférence avec repli natif d'Exo.
            params.setPreferredAudioLanguage(clip.audioLanguage)
        }
    }

    // --- Sous-titres : la piste exacte (langue + mode forcé + codec), sinon sans le codec.
    if (clip.textMode == "off") {
        params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
    } else {
        // Any textMode other than "off" and "forced" requires a non-forced track.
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

    // No change takes effect until the built parameters are assigned here, in one step.
    player.trackSelectionParameters = params.build()
}

/**
 * Active le sous-titre FORCÉ (langue voulue ou sans langue) si un flux en propose un.
 */
@OptIn(UnstableApi::class)
private fun selectForced(player: ExoPlayer, language: String) {
    val wanted = language.ifBlank { "fr" }
    for (group in player.currentTracks.groups) {
        if (group.type != C.TRACK_TYPE_TEXT) continue
        for (i in 0 until group.length) {
            val f = group.getTrackFormat(i)
            val forced = (f.selectionFlags and C.SELECTION_FLAG_FORCED) != 0
            // Only the first two letters of the track language are compared, so wanted must be a
            // lowercase two-letter code: "fra" gives "fr".
            val lang = f.language?.take(2)?.lowercase().orEmpty()
            if (forced && (lang.isBlank() || lang == wanted)) {
                val already = player.trackSelectionParameters.overrides.values.any {
                    it.mediaTrackGroup == group.mediaTrackGroup && it.trackIndices.contains(i)
                }
                // The search stops at the first forced match even when it is already overridden,
                // so parameters are never rebuilt needlessly.
                if (already) return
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
    val base = if (code.isBlank() || code == "und") {
        f.label?.takeIf { it.isNotBlank() } ?: "Sous-titre"
    } else {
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
    val flat = mutableListOf<Pair<Tracks.Group, Int>>()
    for (g in player.currentTracks.groups) {
        if (g.type != C.TRACK_TYPE_TEXT) continue
        for (i in 0 until g.length) if (g.isTrackSupported(i)) flat.add(g to i)
    }
    if (flat.isEmpty()) return "Aucun sous-titre disponible dans ce flux"

    val disabled = player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
    val overrideT = player.trackSelectionParameters.overrides.values
        .firstOrNull { it.mediaTrackGroup.type == C.TRACK_TYPE_TEXT }

    var current = -1
    if (!disabled) {
        for (idx in flat.indices) {
            val (g, i) = flat[idx]
            // When any text override exists it alone decides the selection and isTrackSelected is
            // not consulted. An override on a group that is not in the list leaves current at -1.
            val sel = overrideT?.let { it.mediaTrackGroup == g.mediaTrackGroup && it.trackIndices.contains(i) }
                ?: g.isTrackSelected(i)
            if (sel) { current = idx; break }
        }
    }

    // With 3 tracks, a current of 2 gives 3, which disables subtitles. From disabled, current is
    // -1, so the cycle restarts at track 0.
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
private fun fetch(url: String): Triple<Int, Long, String> {
    val t = SystemClock.elapsedRealtime()
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.connectTimeout = 10_000
    conn.readTimeout = 20_000
    val code = conn.responseCode
    // Codes 200 to 399 read the normal stream. Others read errorStream, which may be null, and the
    // body is then "".
    val s = if (code in 200..399) conn.inputStream else conn.errorStream
    val body = s?.bufferedReader()?.use { r ->
        val buf = CharArray(4000)
        // A single read of at most 4000 chars can return fewer than are available.
        val n = r.read(buf)
        if (n > 0) String(buf, 0, n) else ""
    } ?: ""
    // The elapsed time covers connecting, the response code and the first read. It uses a
    // monotonic clock.
    return Triple(code, SystemClock.elapsedRealtime() - t, body)
}

/** Première ligne non vide et hors commentaire « # » (ou null). */
private fun firstEntry(body: String): String? =
    body.lines().map { it.trim() }.firstOrNull { it.isNotEmpty() && !it.startsWith("#") }

/** Raison lisible à partir d'un petit extrait de corps. */
private fun reason(body: String): String = " « ${body.take(120).replace("\n", " ")} »"
