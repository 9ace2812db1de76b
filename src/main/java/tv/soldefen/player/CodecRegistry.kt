/*
 * Holds a fixed table of codec ids, each tagged with a kind of "video", "audio" or "text" and a
 * softwareFree flag. `find` resolves a free-form codec name to one of these entries, or to null.
 */
package tv.soldefen.player

/**
 * Centralized codec registry, used by the transcoding decision.
 */
object CodecRegistry {
    /**
     * Order matters because `find` returns the first match, so an id that prefixes a later one
     * would shadow it. For example, an "e" entry placed first would catch "eac3".
     */
    val entries: List<CodecEntry> = listOf(
        // Video.
        CodecEntry("h264", "video", softwareFree = false),
        CodecEntry("hevc", "video", softwareFree = false),
        CodecEntry("mpeg2video", "video", softwareFree = false),
        CodecEntry("mpeg4", "video", softwareFree = false),
        CodecEntry("vp8", "video", softwareFree = true),
        CodecEntry("vp9", "video", softwareFree = true),
        CodecEntry("av1", "video", softwareFree = true),
        CodecEntry("vc1", "video", softwareFree = false),
        // Audio.
        CodecEntry("aac", "audio", softwareFree = true),
        CodecEntry("mp3", "audio", softwareFree = true),
        CodecEntry("opus", "audio", softwareFree = true),
        CodecEntry("vorbis", "audio", softwareFree = true),
        CodecEntry("flac", "audio", softwareFree = true),
        CodecEntry("pcm", "audio", softwareFree = true),
        CodecEntry("ac3", "audio", softwareFree = false),
        CodecEntry("eac3", "audio", softwareFree = false),
        CodecEntry("dts", "audio", softwareFree = false),
        CodecEntry("truehd", "audio", softwareFree = false),
        // Subtitles.
        CodecEntry("subrip", "text", softwareFree = true),
        CodecEntry("ass", "text", softwareFree = true),
        CodecEntry("pgs", "text", softwareFree = false),
        CodecEntry("vobsub", "text", softwareFree = false),
    )

    /** Matches the id exactly or as a prefix of the codec name (e.g. "pcm_s16le" -> "pcm"). */
    fun find(codec: String?): CodecEntry? {
        // Null collapses to an empty string, and lowercasing lets "H264" or "AAC" match the
        // lowercase ids.
        val c = codec?.lowercase().orEmpty()
        // Null or empty input yields no entry.
        if (c.isEmpty()) return null
        // For example, "dtshd" is not equal to any id but starts with "dts", so it resolves to the
        // dts entry.
        return entries.firstOrNull { it.id == c || c.startsWith(it.id) }
    }
}
