package tv.soldefen.ui.settings

import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.ServerEndpoint

// Fetch the server's libraries, returning null instead of throwing on failure.
internal suspend fun loadLibraries(
    fetch: (ServerEndpoint) -> List<LibrarySection>?,
    endpoint: ServerEndpoint,
): List<LibrarySection>? = runCatching { fetch(endpoint) }.getOrNull()
