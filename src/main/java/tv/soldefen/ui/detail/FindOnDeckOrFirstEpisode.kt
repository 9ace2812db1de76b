package tv.soldefen.ui.detail

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/** The show's on-deck episode, else its first unwatched episode outside season 0,
 *  else its first episode; null if the episode list can't be loaded or is empty. */
internal fun findOnDeckOrFirstEpisode(
    client: PlexClient,
    endpoint: ServerEndpoint,
    full: Metadata,
): Metadata? {
    // This call is outside runCatching, so its exceptions reach the caller.
    val onDeck = client.showOnDeck(endpoint, full.ratingKey)
    return onDeck ?: runCatching {
        val episodes = client.allEpisodes(endpoint, full.ratingKey)
        // Season 0 is skipped only in the unwatched search. The fallback may still return it.
        episodes.firstOrNull { it.viewCount == 0 && it.parentIndex > 0 } ?: episodes.firstOrNull()
    }.getOrNull()
}
