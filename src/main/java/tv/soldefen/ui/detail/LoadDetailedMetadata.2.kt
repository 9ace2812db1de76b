package tv.soldefen.ui.detail

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/** Full metadata for the item; null when the request fails. */
internal suspend fun loadDetailedMetadata(
    client: PlexClient,
    server: ServerEndpoint,
    metadata: Metadata,
): Metadata? = runCatching { client.metadata(server, metadata.ratingKey) }.getOrNull()
