package tv.soldefen.ui.detail

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/** Children of the item; empty when the request fails. */
internal suspend fun loadChildren(
    client: PlexClient,
    server: ServerEndpoint,
    metadata: Metadata,
): List<Metadata> = runCatching { client.children(server, metadata.ratingKey) }.getOrElse { emptyList() }
