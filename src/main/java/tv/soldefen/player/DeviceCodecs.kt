package tv.soldefen.player

import android.media.MediaCodecList

/**
 * What this TV can actually decode, asked of MediaCodec: decoders are enumerated from
 * the platform list and matched by MIME name.
 */
object DeviceCodecs {

    /** Whether this TV decodes [codec] — mapped onto a MIME and matched case-insensitively
     * against every non-encoder codec the platform advertises. */
    fun decodes(codec: String): Boolean {
        // Names with no MIME mapping, such as "pcm" or "pcm_s16le", return false without querying
        // the platform.
        val mime = mime(codec) ?: return false
        // The codec list is rebuilt on every call; nothing is cached.
        val infos = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
        for (info in infos) {
            // An encoder advertising the MIME says nothing about decoding.
            if (info.isEncoder) continue
            for (type in info.supportedTypes) {
                if (type.equals(mime, ignoreCase = true)) return true
            }
        }
        return false
    }

    /**
     * Names are lowercased and matched exactly, so aliases like "avc" and "h265" map but prefixes
     * do not.
     */
    private fun mime(codec: String): String? = when (codec.lowercase()) {
        "avc", "h264" -> "video/avc"
        "hevc", "h265" -> "video/hevc"
        "mpeg4" -> "video/mp4v-es"
        "mpeg2video", "mpeg2" -> "video/mpeg2"
        "vp8" -> "video/x-vnd.on2.vp8"
        "vp9" -> "video/x-vnd.on2.vp9"
        "av1" -> "video/av01"
        "vc1" -> "video/vc1"
        "aac" -> "audio/mp4a-latm"
        "ac3" -> "audio/ac3"
        "eac3" -> "audio/eac3"
        "dts" -> "audio/vnd.dts"
        "truehd" -> "audio/true-hd"
        "mp3" -> "audio/mpeg"
        "opus" -> "audio/opus"
        "vorbis" -> "audio/vorbis"
        "flac" -> "audio/flac"
        else -> null
    }

    /** Whether any non-encoder codec advertises [mime], matched case-insensitively. */
    private fun hasMime(mime: String): Boolean {
        // Takes a raw MIME, so it covers types mime() never yields, such as "video/dolby-vision".
        val infos = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
        for (info in infos) {
            if (info.isEncoder) continue
            if (info.supportedTypes.any { it.equals(mime, ignoreCase = true) }) return true
        }
        return false
    }

    private fun yn(value: Boolean): String = if (value) "oui" else "non"

    /** One-line summary of what this TV decodes for a few formats. */
    fun summary(): String =
        "Dolby Vision : ${yn(hasMime("video/dolby-vision"))} · " +
            "HEVC : ${yn(hasMime("video/hevc"))} · " +
            "AC3/EAC3 : ${yn(hasMime("audio/ac3") && hasMime("audio/eac3"))} · " +
            "DTS : ${yn(hasMime("audio/vnd.dts"))} · " +
            "DTS-HD : ${yn(hasMime("audio/vnd.dts.hd"))} · " +
            "TrueHD : ${yn(hasMime("audio/true-hd"))}"

    /** Audio target for a converted stream: AC3 if the platform decodes it, AAC otherwise. */
    fun convertedAudio(): String = if (decodes("ac3")) "ac3" else "aac"

    /** Whether Media3's FFmpeg decoder class is present in the app. */
    fun ffmpegPresent(): Boolean = try {
        // forName also initializes the class; any Throwable, including linkage errors, counts as
        // absent.
        Class.forName("androidx.media3.decoder.ffmpeg.FfmpegLibrary")
        true
    } catch (_: Throwable) {
        false
    }
}
