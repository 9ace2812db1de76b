/*
 * Models one serializable media part and the list of streams it carries.
 */
package tv.soldefen.plex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent fields decode to their defaults, and the streams are read from the "Stream" key.
 */
@Serializable
data class MediaPart(
    val id: Long = 0,
    val key: String = "",
    val file: String = "",
    val container: String = "",
    @SerialName("Stream") val stream: List<StreamInfo> = emptyList()
)
