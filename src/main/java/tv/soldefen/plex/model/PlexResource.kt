/*
 * Serializable resource record; fields absent from the input decode to their empty defaults.
 */
package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

@Serializable
data class PlexResource(
    val name: String = "",
    val product: String = "",
    val clientIdentifier: String = "",
    val provides: String = "",
    val owned: Boolean = false,
    val accessToken: String = "",
    val connections: List<PlexConnection> = emptyList()
) {
    /**
     * Matches one comma-separated entry, ignoring case, so "player,Server" counts but " server"
     * with a space does not.
     */
    val isServer: Boolean get() = provides.split(",").any { it.equals("server", ignoreCase = true) }
}
