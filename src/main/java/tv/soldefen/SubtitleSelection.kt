package tv.soldefen

import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.ui.player.ClipPlay

// Sets the subtitle stream on the server; failures are ignored.
internal fun selectSubtitle(client: PlexClient, endpoint: ServerEndpoint, play: ClipPlay, id: Int) {
    // The result and any exception are discarded, so the caller goes on either way.
    runCatching { client.setSubtitleStream(endpoint, play.partId, id) }
}
