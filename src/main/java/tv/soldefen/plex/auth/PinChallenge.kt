/*
 * Serializable challenge record; authToken and expiresIn decode as null when the input omits them.
 */
package tv.soldefen.plex.auth

import kotlinx.serialization.Serializable

@Serializable
data class PinChallenge(
    val id: Long,
    val code: String,
    val authToken: String? = null,
    val expiresIn: Int? = null,
)
