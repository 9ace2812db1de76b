package tv.soldefen.ui.player

import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

// Relance la lecture 3 s plus tard.
internal suspend fun retryPlayback(player: ExoPlayer) {
    // Waits 3 s, then prepares again and resumes playback once ready.
    delay(3000)
    player.prepare()
    player.playWhenReady = true
}
