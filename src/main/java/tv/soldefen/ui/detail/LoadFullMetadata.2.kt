package tv.soldefen.ui.detail

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/** The full metadata of [seed]'s item, or null if the load fails. */
internal fun loadFullMetadata(client: PlexClient, endpoint: ServerEndpoint, seed: Metadata): Metadata? = try {
    // Any Throwable, errors included, gives null.
    client.metadata(endpoint, seed.ratingKey)
} catch (e: Throwable) {
    null
}
