package tv.soldefen

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

// Fetches the full metadata for the item and returns its art; null if the call fails or has no art.
fun loadCurrentArt(client: PlexClient, ep: ServerEndpoint, base: Metadata): String? =
    runCatching { client.metadata(ep, base.ratingKey)?.art }.getOrNull()
