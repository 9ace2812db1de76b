/*
 * Serializable holder for the legacy sign-in reply, whose user may be absent.
 */
package tv.soldefen.plex.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class ClassicSignIn(val user: ClassicUser? = null)
