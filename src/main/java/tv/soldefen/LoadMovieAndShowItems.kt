package tv.soldefen

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/**
 * Pulls movies + shows across every section. A section whose items fail to
 * load contributes nothing. Returns an empty list when there are no sections.
 */
suspend fun loadMovieAndShowItems(
    sections: List<LibrarySection>,
    client: PlexClient,
    active: ServerEndpoint,
): List<Metadata> {
    val all = mutableListOf<Metadata>()
    for (sec in sections) {
        // A failing section adds nothing, so the remaining sections still load.
        all += try {
            client.items(active, sec.key)
        } catch (_: Throwable) {
            emptyList()
        }
    }
    // Only items typed exactly "movie" or "show" are kept, in section order.
    return all.filter { it.type == "movie" || it.type == "show" }
}
