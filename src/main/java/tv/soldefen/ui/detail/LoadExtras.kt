package tv.soldefen.ui.detail

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/** Picks the background clip from the item's extras, looked up by the promo key when it isn't
 *  blank and by the item's own rating key otherwise. A failed lookup counts as no extras. */
internal fun loadExtras(client: PlexClient, endpoint: ServerEndpoint, promoKey: String?, metadata: Metadata) =
    backgroundClip(
        runCatching {
            // runCatching traps every Throwable, including coroutine cancellation, so a cancelled
            // lookup also becomes an empty list.
            client.extras(
                server = endpoint,
                ratingKey = promoKey?.ifBlank { null } ?: metadata.ratingKey
            )
        }.getOrDefault(emptyList())
    )

/** The extra that loops behind a page: the first trailer among [extras], as the trailer queue picks them. */
internal fun backgroundClip(extras: List<Metadata>): Metadata? =
    extras.firstOrNull { it.extraType == 1 || it.type == "trailer" }
