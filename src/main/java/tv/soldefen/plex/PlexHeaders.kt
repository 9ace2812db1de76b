/*
 * Stamps a fixed set of Plex identity headers onto an OkHttp request builder and returns that same
 * builder, adding the token only when a non-blank one is given.
 */
package tv.soldefen.plex

import okhttp3.Request

/** Shared identity header decorator for Plex requests. */
object PlexHeaders {
    const val PRODUCT = "Soldefen"
    const val VERSION = "1.5.4"

    fun apply(
        builder: Request.Builder,
        clientId: String,
        token: String? = null,
        deviceName: String = "Soldefen Android",
    ): Request.Builder {
        // header() replaces any earlier value for the same name, so applying this twice leaves one
        // copy of each header.
        builder.header("Accept", "application/json")
            .header("X-Plex-Product", PRODUCT)
            .header("X-Plex-Version", VERSION)
            .header("X-Plex-Client-Identifier", clientId)
            .header("X-Plex-Platform", "Android")
            .header("X-Plex-Platform-Version", "14")
            .header("X-Plex-Device", "Android TV")
            .header("X-Plex-Device-Name", deviceName)
            .header("X-Plex-Provides", "player,client")
            .header("X-Plex-Model", "Soldefen")
        // A null, empty or whitespace-only token sets no X-Plex-Token header.
        if (!token.isNullOrBlank()) builder.header("X-Plex-Token", token)
        return builder
    }
}
