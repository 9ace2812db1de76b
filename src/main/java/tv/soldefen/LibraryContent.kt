package tv.soldefen

import androidx.compose.runtime.MutableState
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.ui.shell.LibraryPane
import tv.soldefen.ui.shell.RailEntry

/**
 * The checks run in order and the first match wins: home, then an open parent, then an open
 * collection, then the pane.
 */
fun loadLibraryContent(
    client: PlexClient,
    ep: ServerEndpoint,
    parent: Metadata?,
    currentCollection: Metadata?,
    selectedLibrary: MutableState<String>,
    librarySections: MutableState<List<LibrarySection>>,
    libraryPane: MutableState<LibraryPane>,
    railEntries: MutableState<List<RailEntry>>,
): Loaded = when {
    // Home is checked first, so an open parent or collection is ignored while home is selected.
    selectedLibrary.value == "home" -> Loaded.Rows(homeRows(client, ep, librarySections.value))
    parent != null -> Loaded.Grid(client.children(ep, parent.ratingKey), parent.title)
    currentCollection != null -> Loaded.Grid(client.children(ep, currentCollection.ratingKey), currentCollection.title)
    libraryPane.value == LibraryPane.LIBRARY -> {
        // Falls back to a fixed label when no rail entry matches the selected id.
        val label = railEntries.value.firstOrNull { it.id == selectedLibrary.value }?.title ?: "Bibliothèque"
        Loaded.Grid(client.items(ep, selectedLibrary.value), label, selectedLibrary.value)
    }
    libraryPane.value == LibraryPane.COLLECTIONS ->
        Loaded.Grid(client.collections(ep, selectedLibrary.value), "Collections")
    else -> {
        val sel = railEntries.value.firstOrNull { it.id == selectedLibrary.value }
        // An unknown selection counts as not TV.
        val isTv = sel?.type == "show"
        val rows = newsRows(client, ep, selectedLibrary.value, isTv)
        Loaded.Rows(if (isTv) withSeriesPosters(rows) else rows)
    }
}
