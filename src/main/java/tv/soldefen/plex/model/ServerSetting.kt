/*
 * Holds one serializable server setting, decoding missing id or value as empty strings.
 */
package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

@Serializable
data class ServerSetting(
    val id: String = "",
    val value: String = "",
)
