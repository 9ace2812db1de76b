/*
 * Chooses what the library screen loads, checking in order: home rows, an opened parent's
 * children, the current collection's children, then the section's items or collections by pane,
 * else recent rows.
 */
package tv.soldefen

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.ui.shell.LibraryPane
import tv.soldefen.ui.shell.RailEntry

internal fun loadLibraryContent(
    client: PlexClient,
    ep: ServerEndpoint,
    parent: Metadata?,
    currentCollection: Metadata?,
    selectedLibrary: String,
    librarySections: List<LibrarySection>,
    libraryPane: LibraryPane,
    railEntries: List<RailEntry>,
): Loaded = when {
    selectedLibrary == "home" -> Loaded.Rows(homeRows(client, ep, librarySections))
    // An opened parent takes precedence over the current collection when both are set.
    parent != null -> Loaded.Grid(client.children(ep, parent.ratingKey), parent.title)
    currentCollection != null -> Loaded.Grid(client.children(ep, currentCollection.ratingKey), currentCollection.title)
    libraryPane == LibraryPane.LIBRARY -> {
        // Falls back to a fixed label when no rail entry matches the selected id.
        val label = railEntries.firstOrNull { it.id == selectedLibrary }?.title ?: "Bibliothèque"
        Loaded.Grid(client.items(ep, selectedLibrary), label, selectedLibrary)
    }
    libraryPane == LibraryPane.COLLECTIONS ->
        Loaded.Grid(client.collections(ep, selectedLibrary), "Collections")
    else -> {
        val sel = railEntries.firstOrNull { it.id == selectedLibrary }
        // An unmatched selection counts as not TV.
        val isTv = sel?.type == "show"
        val rows = newsRows(client, ep, selectedLibrary, isTv)
        // Series posters are applied only to TV sections' rows.
        Loaded.Rows(if (isTv) withSeriesPosters(rows) else rows)
    }
}
