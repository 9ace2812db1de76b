package tv.soldefen.ui.detail

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/** The background clip picked from the item's extras; the extras count as none if they can't be loaded. */
internal fun loadExtras(client: PlexClient, endpoint: ServerEndpoint, full: Metadata) =
    runCatching { client.extras(endpoint, full.ratingKey) }
        .getOrDefault(emptyList())
        .backgroundClip()
