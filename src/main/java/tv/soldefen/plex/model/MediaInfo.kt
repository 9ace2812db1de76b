/*
 * Holds one media item's codecs, container, bitrate, size and parts as a serializable record.
 */
package tv.soldefen.plex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so absent keys decode as zero, empty text or an empty list; parts are
 * read from the "Part" key.
 */
@Serializable
data class MediaInfo(
    val id: Long = 0L,
    val videoCodec: String = "",
    val audioCodec: String = "",
    val container: String = "",
    val bitrate: Int = 0,
    val width: Int = 0,
    val height: Int = 0,
    val videoResolution: String = "",
    @SerialName("Part") val part: List<MediaPart> = emptyList(),
)
