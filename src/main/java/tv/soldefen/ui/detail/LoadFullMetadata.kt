package tv.soldefen.ui.detail

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/** Fetches the seed item's full metadata; null when the lookup fails. */
internal fun loadFullMetadata(
    client: PlexClient,
    endpoint: ServerEndpoint,
    seed: Metadata
): Metadata? = runCatching { client.metadata(endpoint, seed.ratingKey) }.getOrNull()
