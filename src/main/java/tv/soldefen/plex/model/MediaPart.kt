package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

/**
 * Defaults make every field optional when decoding, so absent keys never fail.
 */
@Serializable
data class MediaPart(
    val id: Long = 0,
    val key: String = "",
    val file: String = "",
    val container: String = "",
    val Stream: List<StreamInfo> = emptyList()
)
