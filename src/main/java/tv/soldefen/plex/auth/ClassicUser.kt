/*
 * Serializable user from the legacy sign-in reply, carrying an optional auth token.
 */
package tv.soldefen.plex.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class ClassicUser(val authToken: String? = null)
