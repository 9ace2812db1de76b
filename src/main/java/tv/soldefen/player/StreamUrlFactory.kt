package tv.soldefen.player

import java.net.URLEncoder
import java.util.UUID

// Builds playback URLs. Two paths:
//  • direct play — the Part key served with X-Plex-Token appended.
//  • HLS transcode — the universal transcoder's .m3u8 playlist.
object StreamUrlFactory {

    fun direct(serverUri: String, partKey: String, token: String): String {
        val base = if (partKey.startsWith("http")) partKey else serverUri.trimEnd(*charArrayOf()) + partKey
        val sep = if ("?" in base) "&" else "?"
        return "$base${sep}X-Plex-Token=${enc(token)}"
    }

    /**
     * HLS transcode. [directStream] sets the directStream flag on the request; [mediaIndex],
     * [videoResolution] and [maxVideoBitrate] select the rendition. Optional parameters are
     * only sent when set.
     */
    fun transcode(
        serverUri: String,
        ratingKey: String,
        token: String,
        clientId: String,
        session: String = UUID.randomUUID().toString(),
        audioStreamId: Int? = null,
        subtitleStreamId: Int? = null,
        mediaIndex: Int = 0,
        videoResolution: String? = null,
        maxVideoBitrate: Int? = null,
        videoCodec: String? = null,
        audioCodec: String? = null,
        directStream: Boolean = false,
        burnSubtitles: Boolean = false,
        hevcOutput: Boolean = false,
        maxAudioChannels: Int? = null,
    ): String {
        val base = serverUri.trimEnd(*charArrayOf()) + "/video/:/transcode/universal/start.m3u8"
        val params = mutableListOf(
            "path=" + enc("/library/metadata/$ratingKey"),
            "mediaIndex=$mediaIndex",
            "partIndex=0",
            "protocol=hls",
            "directPlay=0",
            "directStream=" + (if (directStream) 1 else 0),
            "fastSeek=1",
            "session=" + enc(session),
            "X-Plex-Platform=Android",
            "X-Plex-Product=Soldefen",
            "X-Plex-Client-Identifier=" + enc(clientId),
            "X-Plex-Token=" + enc(token),
        )
        audioStreamId?.takeIf { it > 0 }?.let { params.add("audioStreamID=$it") }
        // subtitleStreamID: 0 = Off, >0 = that stream, null = parameter omitted.
        if (subtitleStreamId != null) params.add("subtitleStreamID=$subtitleStreamId")
        if (subtitleStreamId == 0) params.add("subtitles=none")
        if (burnSubtitles && subtitleStreamId != null && subtitleStreamId > 0)
            params.add("subtitles=burn")
        videoResolution?.takeIf { it.isNotBlank() }?.let { params.add("videoResolution=" + enc(it)) }
        maxVideoBitrate?.takeIf { it > 0 }?.let { params.add("maxVideoBitrate=$it") }
        videoCodec?.takeIf { it.isNotBlank() }?.let { params.add("videoCodec=" + enc(it)) }
        audioCodec?.takeIf { it.isNotBlank() }?.let { params.add("audioCodec=" + enc(it)) }
        maxAudioChannels?.takeIf { it > 0 }?.let { params.add("maxAudioChannels=$it") }
        // When direct-streaming or asking for HEVC output, allow H.264/HEVC as target codecs.
        if (directStream || hevcOutput) {
            params.add("X-Plex-Client-Profile-Extra=" + enc(
                "append-transcode-target-codec(type=videoProfile&context=streaming&protocol=hls&" +
                    "videoCodec=h264,hevc)"
            ))
        }
        return base + "?" + params.joinToString("&")
    }

    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")
}
