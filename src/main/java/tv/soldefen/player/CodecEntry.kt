package tv.soldefen.player

/** One tracked codec. */
data class CodecEntry(
    val id: String,
    val kind: String, // "video" | "audio" | "text"
    val softwareFree: Boolean,
)
