package tv.soldefen.plex.auth

import kotlinx.serialization.Serializable

/**
 * Private to this file; a missing authToken decodes as null.
 */
@Serializable
private data class SignInResponse(
    val authToken: String? = null,
)
