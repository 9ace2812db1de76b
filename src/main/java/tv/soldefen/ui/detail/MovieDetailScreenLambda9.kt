package tv.soldefen.ui.detail

import androidx.compose.runtime.Composer
import tv.soldefen.data.SeriesChoice
import tv.soldefen.player.PlaybackSettings
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.ui.shell.PosterStore

/**
 * Captures the detail screen's arguments so the content can be called later as a composable lambda
 * taking a Composer and change flags.
 */
internal class MovieDetailScreenLambda9(
    private val metadata: Metadata,
    private val client: PlexClient?,
    private val endpoint: ServerEndpoint?,
    private val settings: PlaybackSettings,
    private val onAction: (DetailAction, Boolean, Metadata?, String, String) -> Unit,
    private val onSelect: (Metadata) -> Unit,
    private val onBack: () -> Unit,
    private val title: String,
    private val subtitle: String,
    private val key: String,
    private val choice: SeriesChoice,
    private val scale: Float,
    private val posters: PosterStore?,
    private val summary: String,
    private val index: Int,
    private val width: Int,
    private val height: Int
) : (Composer?, Int) -> Any? {
    /**
     * Field names differ from the parameters they fill: key becomes logoUrl, summary becomes
     * summaryForQr, and index, width and height go to `$changed`, `$changed1` and `$dirty`.
     */
    override operator fun invoke(composer: Composer?, changed: Int): Any? = movieDetailScreenContent(
        item = metadata,
        client = client,
        endpoint = endpoint,
        settings = settings,
        onAction = onAction,
        onSelect = onSelect,
        onBack = onBack,
        title = title,
        subtitle = subtitle,
        logoUrl = key,
        choice = choice,
        detailScale = scale,
        posters = posters,
        summaryForQr = summary,
        `$changed` = index,
        `$changed1` = width,
        `$dirty` = height,
        composer = composer,
        changed = changed
    )
}
