/*
 * Holds the details of one media stream as a serializable data class in which every field has a
 * default.
 */
package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

/**
 * Defaulted properties are optional to kotlinx.serialization, so missing keys decode to these
 * defaults; index alone defaults to -1.
 */
@Serializable
data class StreamInfo(
    val id: Int = 0,
    val streamType: Int = 0,
    val codec: String = "",
    val language: String = "",
    val languageTag: String = "",
    val displayTitle: String = "",
    val extendedDisplayTitle: String = "",
    val channels: Int = 0,
    val selected: Boolean = false,
    val forced: Boolean = false,
    val languageCode: String = "",
    val index: Int = -1,
    val key: String = "",
)
