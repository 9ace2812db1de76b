package tv.soldefen

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.ServerEndpoint

/**
 * Fetches the library sections of the active endpoint.
 */
suspend fun loadLibrarySections(
    client: PlexClient,
    active: ServerEndpoint,
): List<LibrarySection> = client.sections(active)
