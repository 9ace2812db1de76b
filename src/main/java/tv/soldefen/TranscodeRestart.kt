package tv.soldefen

import android.net.Uri
import kotlinx.coroutines.delay
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.ui.player.ClipPlay

// Stops the old transcode session (taken from the previous stream URL), sets the audio stream when one is
// chosen, then waits briefly. Failures of either server call are ignored.
internal suspend fun restartTranscode(
    client: PlexClient,
    endpoint: ServerEndpoint,
    play: ClipPlay,
    audioId: Int,
    previousStreamUrl: String,
) {
    // The stop is wrapped on its own, so a failed stop still lets the audio switch run.
    runCatching {
        // With no session parameter, stopTranscode still gets called, with an empty string.
        val session = Uri.parse(previousStreamUrl).getQueryParameter("session")
        client.stopTranscode(endpoint, session ?: "")
    }
    // An audioId of zero or less leaves the audio stream unchanged.
    if (audioId > 0) {
        runCatching { client.setAudioStream(endpoint, play.partId, audioId) }
    }
    // Short pause after the stop and audio switch.
    delay(700)
}
