/*
 * Models one serializable tag entry whose text field may be omitted when decoding.
 */
package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

@Serializable
data class TagItem(
    val tag: String = "",
)
