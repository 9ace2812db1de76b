/*
 * Supplies the content for one episode row in a lazy list. It picks the item by index and gives
 * the focus requester only to the target row. It then wraps the open and mark callbacks for that
 * item before drawing EpisodeRow.
 */
package tv.soldefen.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.ui.shell.PosterStore

/** Episode row for one list item; the row at [episodeTarget] takes [episodeFocus]. */
class EpisodeItemContent(
    private val items: List<Metadata>,
    private val client: PlexClient,
    private val server: ServerEndpoint,
    private val posters: PosterStore,
    private val episodeTarget: Int,
    private val episodeFocus: FocusRequester,
    private val onEpisode: (Metadata) -> Unit,
    private val mark: (String, Metadata, Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here.
        val item = items[index]
        // With episodeTarget 3, rows 0 to 2 get null and row 3 gets episodeFocus. A target outside
        // the list leaves every row without it.
        val requester = if (index == episodeTarget) episodeFocus else null
        // The lambda is keyed on the callback and the item, so one instance is reused across
        // recompositions until either changes.
        val onClick = remember(onEpisode, item) { { onEpisode(item) } }
        // Passes the item's ratingKey first, then the item and the watched flag reported by the
        // row.
        val onMark = remember(mark, item) { { watched: Boolean -> mark(item.ratingKey, item, watched) } }
        EpisodeRow(item, client, server, posters, requester, onClick, onMark)
    }
}
