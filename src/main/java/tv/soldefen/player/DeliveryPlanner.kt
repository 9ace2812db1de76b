package tv.soldefen.player

/**
 * Direct-vs-transcode planning: video/audio codecs in, a [DeliveryChoice] out.
 */
object DeliveryPlanner {

    /**
     * Priority table:
     * - mpv player: always direct.
     * - otherwise both tracks must be playable: a track goes direct if the device
     *   decodes it; a software-free codec also goes direct when ffmpeg is present
     *   and the engine is TV; anything else gets transcoded.
     */
    fun choose(
        engine: Engine,
        player: PlayerKind,
        videoCodec: String?,
        audioCodec: String?,
        deviceDecodes: (String) -> Boolean,
        ffmpegPresent: Boolean,
    ): DeliveryChoice {
        // mpv returns before any codec is examined, so its codecs never force a transcode.
        if (player == PlayerKind.MPV) return DeliveryChoice(Delivery.DIRECT, "mpv : lecture directe")
        // The ffmpeg fallback counts only under the TV engine; under SERVER only device decoders
        // allow direct play.
        val ffmpegAllowed = ffmpegPresent && engine == Engine.TV
        val videoOk = canPlay(videoCodec, deviceDecodes, ffmpegAllowed)
        val audioOk = canPlay(audioCodec, deviceDecodes, ffmpegAllowed)
        // One unplayable track transcodes the whole stream.
        return if (videoOk && audioOk) DeliveryChoice(Delivery.DIRECT, "ExoPlayer : lecture directe")
        else DeliveryChoice(Delivery.TRANSCODE, "ExoPlayer ne décode pas ce codec : transcodage")
    }

    /** A null/blank codec is tolerated; only a known codec name can veto direct play. */
    private fun canPlay(codec: String?, deviceDecodes: (String) -> Boolean, ffmpegAllowed: Boolean): Boolean {
        if (codec.isNullOrBlank()) return true
        if (deviceDecodes(codec)) return true
        // A codec absent from the registry that the device cannot decode returns false.
        val entry = CodecRegistry.find(codec) ?: return false
        return ffmpegAllowed && entry.softwareFree
    }
}
