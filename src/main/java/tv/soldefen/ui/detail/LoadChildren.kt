package tv.soldefen.ui.detail

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/** The children of [full]'s item; empty if the load fails. */
internal fun loadChildren(client: PlexClient, endpoint: ServerEndpoint, full: Metadata): List<Metadata> = runCatching {
    // A failed load and an item with no children both return an empty list.
    client.children(endpoint, full.ratingKey)
}.getOrDefault(emptyList())
