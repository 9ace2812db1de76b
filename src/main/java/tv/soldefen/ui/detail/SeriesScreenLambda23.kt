package tv.soldefen.ui.detail

import androidx.compose.runtime.Composer

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.ui.shell.PosterStore

class SeriesScreenLambda23(
    val item: Metadata,
    val parent: Metadata,
    val client: PlexClient,
    val endpoint: ServerEndpoint,
    val store: PosterStore,
    val onSeason: (Any?) -> Any?,
    val onEpisode: (Any?) -> Any?,
    val onMark: (Any?, Any?) -> Any?,
    val onClick: () -> Any?,
    val label: String,
    val weight: Float,
    val index: Int,
    val offset: Int,
    val span: Int,
) : (Any?, Any?) -> Any? {
    /**
     * Expects a Composer and then an Int, or the casts throw ClassCastException. The fourteen held
     * values go first, unchanged.
     */
    override fun invoke(p1: Any?, p2: Any?) = seriesScreenContent23(
        item, parent, client, endpoint, store, onSeason, onEpisode, onMark, onClick, label,
        weight, index, offset, span, p1 as Composer, p2 as Int,
    )
}
