/*
 * Serializable server endpoint record; only alternates may be absent, and it defaults to an empty
 * list.
 */
package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

@Serializable
data class ServerEndpoint(
    val name: String,
    val clientIdentifier: String,
    val accessToken: String,
    val uri: String,
    val owned: Boolean,
    val alternates: List<String> = emptyList(),
)
