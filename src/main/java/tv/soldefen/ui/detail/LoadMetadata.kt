package tv.soldefen.ui.detail

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/**
 * Fetch the full metadata of the item with the given key. Null when the
 * lookup fails.
 */
internal fun loadMetadata(
    client: PlexClient,
    endpoint: ServerEndpoint,
    key: String
): Metadata? = runCatching { client.metadata(endpoint, key) }.getOrNull()
