package tv.soldefen.plex.auth

import kotlinx.serialization.Serializable

/**
 * A missing authToken decodes as null.
 */
@Serializable
data class SignInResponse(
    val authToken: String? = null,
)
