/*
 * Serializable role record; every field defaults to zero or empty when absent.
 */
package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

@Serializable
data class RoleItem(
    val id: Long = 0L,
    val tag: String = "",
    val tagKey: String = "",
    val role: String = "",
    val thumb: String = "",
)
