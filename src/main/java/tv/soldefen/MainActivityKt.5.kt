package tv.soldefen

import tv.soldefen.data.SessionStore
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.ui.shell.RailEntry
import tv.soldefen.ui.shell.Shelf
import tv.soldefen.ui.shell.sectionGlyph

private fun loadHomeOnDeck(client: PlexClient, server: ServerEndpoint, lib: LibrarySection): List<Metadata> =
    runCatching { client.onDeck(server, lib.key) }.getOrDefault(emptyList())

private fun loadHomeRecent(client: PlexClient, server: ServerEndpoint, lib: LibrarySection): List<Metadata> =
    runCatching { groupAdditions(client.recentlyAdded(server, lib.key, 80)) }.getOrDefault(emptyList())

/**
 * Quatre rangées : deux pour les films (reprendre, et les derniers ajouts fusionnés entre les bibliothèques films),
 * deux pour les séries (idem, avec les ajouts regroupés par saison), ces dernières à leur rendu poster de série.
 */
fun homeRows(client: PlexClient, server: ServerEndpoint, sections: List<LibrarySection>): List<Shelf> {
    val movies = sections.filter { it.type == "movie" }
    val shows = sections.filter { it.type == "show" }
    // Each library's failure only empties its own share, so one failing library never drops a
    // whole row. Show additions are grouped and capped per library before merging.
    return listOf(
        Shelf("Films - Continuer à voir", movies.flatMap { runCatching { client.onDeck(server, it.key) }.getOrDefault(emptyList()) }),
        Shelf("Films - Derniers ajouts", movies.flatMap { runCatching { client.recentlyAdded(server, it.key) }.getOrDefault(emptyList()) }),
        Shelf("Séries - Continuer à voir", shows.flatMap { runCatching { client.onDeck(server, it.key) }.getOrDefault(emptyList()) }.map { it.seriesPoster() }),
        Shelf("Séries - Derniers ajouts", shows.flatMap { runCatching { groupAdditions(client.recentlyAdded(server, it.key, 80)) }.getOrDefault(emptyList()) }.map { it.seriesPoster() }),
    )
}

/**
 * Passe des rangées à leur rendu poster portrait : chaque item est ramené à la vignette de la série
 * (`grandparentThumb` sur un épisode, `parentThumb` sur une saison).
 */
fun withSeriesPosters(rows: List<Shelf>): List<Shelf> =
    rows.map { shelf -> shelf.copy(items = shelf.items.map { it.seriesPoster() }) }

/**
 * Regroupe les ajouts récents par saison : dès que plus de 4 épisodes consécutifs appartiennent à la même saison
 * de la même série, ils sont FUSIONNÉS en UNE seule entrée de saison à la position du premier d'entre eux.
 * Les lots de 4 épisodes ou moins restent des épisodes individuels. Le résultat est limité à 24 entrées.
 */
private fun groupAdditions(page: List<Metadata>): List<Metadata> {
    val result = mutableListOf<Metadata>()
    var i = 0
    while (i < page.size) {
        val item = page[i]
        var j = i + 1
        // Non-episodes and episodes without a season key never extend a run, so they always form a
        // group of one.
        if (item.type == "episode" && item.parentRatingKey.isNotBlank()) {
            // On avance tant que les épisodes suivants appartiennent à la même saison de la même série.
            while (j < page.size &&
                page[j].type == "episode" &&
                page[j].parentRatingKey == item.parentRatingKey &&
                page[j].grandparentRatingKey == item.grandparentRatingKey
            ) j++
        }
        // Example: six consecutive episodes of one season followed by a movie give one season
        // entry with childCount 6, then the movie. Three such episodes stay three entries.
        val group = j - i
        if (group > 4) {
            // Au-delà du seuil : une seule entrée de saison pour tout le lot, au cran de sa première apparition.
            result += item.copy(
                ratingKey = item.parentRatingKey, // la saison
                title = item.parentTitle,
                type = "season",
                thumb = item.grandparentThumb.ifBlank { item.parentThumb },
                childCount = group, // nombre d'épisodes regroupés
                index = item.parentIndex,
            )
        } else {
            result += page.subList(i, j)
        }
        // j is always at least i + 1, so the loop always advances and ends.
        i = j
    }
    // The cap applies after grouping, so up to 80 fetched items can fill 24 entries.
    return result.take(24)
}

/**
 * Home and search always come first, followed by the libraries in the order given.
 */
private fun railEntries(shown: List<LibrarySection>): List<RailEntry> = listOf(
    RailEntry("home", "Accueil", "A", "home"),
    RailEntry("search", "Recherche", "R", "search"),
) + shown.map { RailEntry(it.key, it.title, sectionGlyph(it), it.type) }

/** Bibliothèques réellement affichées (hors masquées) ; si le filtre vide tout, on retombe sur la liste complète. */
private fun visibleSections(store: SessionStore, server: ServerEndpoint, all: List<LibrarySection>): List<LibrarySection> {
    // Hidden keys are stored per server, keyed by its clientIdentifier.
    val hidden = store.hiddenLibraries(server.clientIdentifier)
    return all.filter { it.key !in hidden }.ifEmpty { all }
}

private fun Metadata.seriesPoster(): Metadata {
    val cover = when (type) {
        "episode" -> grandparentThumb.ifBlank { parentThumb }
        "season" -> parentThumb.ifBlank { grandparentThumb }
        else -> ""
    }
    // A blank cover keeps the existing thumb. Movies and other types pass through unchanged.
    return if (cover.isBlank()) this else copy(thumb = cover)
}

fun newsRows(client: PlexClient, server: ServerEndpoint, sectionKey: String, isShow: Boolean = false): List<Shelf> {
    val onDeck = runCatching { client.onDeck(server, sectionKey) }.getOrDefault(emptyList())
    // Items already in the first row are left out of the last row, so nothing appears twice.
    val onDeckKeys = onDeck.map { it.ratingKey }.toSet()
    val unwatched = runCatching { client.watched(server, sectionKey) }
        .getOrDefault(emptyList())
        .filter { it.ratingKey !in onDeckKeys }
    return listOf(
        Shelf("Continuer à regarder", onDeck),
        Shelf(
            "Nouveautés",
            runCatching {
                if (isShow) groupAdditions(client.recentlyAdded(server, sectionKey, 80))
                else client.recentlyAdded(server, sectionKey)
            }.getOrDefault(emptyList()),
        ),
        Shelf("Les plus regardés", runCatching { client.mostWatched(server, sectionKey) }.getOrDefault(emptyList())),
        Shelf("Regarder à nouveau", unwatched),
    )
}

/** Débit cible (kbit/s) selon la hauteur de la sortie (résolution). */
private fun bitrateFor(height: Int?): Int? = when (height) {
    // Only these exact heights map to a rate. Any other height, or null, yields null.
    2160 -> 20000
    1080 -> 8000
    720 -> 4000
    480 -> 2000
    else -> null
}
