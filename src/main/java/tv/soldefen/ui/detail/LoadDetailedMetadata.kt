package tv.soldefen.ui.detail

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/**
 * Fetch one item's full metadata for the detail pane.
 *
 * Null when the item can't be read.
 */
internal fun loadDetailedMetadata(
    client: PlexClient,
    endpoint: ServerEndpoint,
    item: Metadata
): Metadata? = runCatching { client.metadata(endpoint, item.ratingKey) }.getOrNull()
