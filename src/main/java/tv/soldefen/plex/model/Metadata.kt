package tv.soldefen.plex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a response missing any key still decodes, and an absent value
 * reads the same as an empty string, zero or empty list. The list keys keep their capitalised
 * JSON names through @SerialName.
 */
@Serializable
data class Metadata(
    val librarySectionID: Long = 0,
    val ratingKey: String = "",
    val key: String = "",
    val title: String = "",
    val type: String = "",
    val year: Int = 0,
    val thumb: String = "",
    val parentThumb: String = "",
    val grandparentThumb: String = "",
    val art: String = "",
    val summary: String = "",
    val tagline: String = "",
    val theme: String = "",
    val duration: Long = 0,
    val rating: Float = 0f,
    val audienceRating: Float = 0f,
    val userRating: Float = 0f,
    val ratingImage: String = "",
    val viewCount: Int = 0,
    val viewOffset: Long = 0,
    val index: Int = 0,
    val parentIndex: Int = 0,
    val leafCount: Int = 0,
    val added: Int = 0,
    val viewedLeafCount: Int = 0,
    val childCount: Int = 0,
    val grandparentRatingKey: String = "",
    val parentRatingKey: String = "",
    val grandparentTitle: String = "",
    val parentTitle: String = "",
    val grandparentTheme: String = "",
    val grandparentArt: String = "",
    val extraType: Int = 0,
    @SerialName("Genre") val genre: List<TagItem> = emptyList(),
    @SerialName("Rating") val ratings: List<RatingItem> = emptyList(),
    @SerialName("Media") val media: List<MediaInfo> = emptyList(),
    @SerialName("Role") val role: List<RoleItem> = emptyList()
)
