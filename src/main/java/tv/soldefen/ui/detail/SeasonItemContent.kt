/*
 * Supplies the content for one season card in a lazy list. It picks the item by index and gives
 * the focus requester to the card whose ratingKey matches lastSeason. It then wraps the open and
 * mark callbacks for that item before drawing SeasonCard.
 */
package tv.soldefen.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.ui.shell.PosterStore

/** Season card for one list item; the season opened last takes [seasonFocus]. */
class SeasonItemContent(
    private val items: List<Metadata>,
    private val client: PlexClient,
    private val server: ServerEndpoint,
    private val posters: PosterStore,
    private val seasonFocus: FocusRequester,
    private val onSeason: (Metadata) -> Unit,
    private val mark: (String, Metadata, Boolean) -> Unit,
    private val lastSeason: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here.
        val item = items[index]
        // Reading lastSeason.value during composition subscribes this card, so a new value
        // recomposes it and moves the requester. While the value is null, no card gets it.
        val requester = if (item.ratingKey == lastSeason.value) seasonFocus else null
        // The lambda is reused across recompositions until onSeason or the item changes.
        val onClick = remember(onSeason, item) { { onSeason(item) } }
        // Passes the season's ratingKey, the item and the watched flag reported by the card.
        val onMark = remember(mark, item) { { watched: Boolean -> mark(item.ratingKey, item, watched) } }
        SeasonCard(item, client, server, posters, requester, onClick, onMark)
    }
}
