/*
 * Serializable rating record; missing fields decode to empty or zero defaults.
 */
package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

@Serializable
data class RatingItem(
    val image: String = "",
    val value: Float = 0f,
    val type: String = ""
)
