package tv.soldefen.ui.detail

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.media3.exoplayer.ExoPlayer
import tv.soldefen.R
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.ui.theme.ink

private fun readMetadata(state: MutableState<Metadata>): Metadata = state.value

private fun readEpisodeList(state: MutableState<List<Metadata>>): List<Metadata> = state.value

private fun readNextEpisode(state: MutableState<Metadata?>): Metadata? = state.value

private fun readWatched(state: MutableState<Boolean>): Boolean = state.value

private fun setWatchedFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readSeasonList(state: MutableState<List<Metadata>>): List<Metadata> = state.value

private fun readTitle(state: MutableState<String?>): String? = state.value

private fun readSubtitle(state: MutableState<String?>): String? = state.value

private fun readBackdrop(state: MutableState<Bitmap?>): Bitmap? = state.value

private fun readTrailerKey(state: MutableState<String?>): String? = state.value

private fun readStatus(state: MutableState<String>): String = state.value

@Composable
private fun FlowRowScope.seriesActions(
    requester: FocusRequester,
    onPlayEpisode: (Metadata, Metadata) -> Unit,
    metadataState: MutableState<Metadata>,
    watchedState: MutableState<Boolean>,
    client: PlexClient,
    endpoint: ServerEndpoint,
    nextEpisodeState: MutableState<Metadata?>,
    statusState: MutableState<String>,
) {
    val nextEpisode = readNextEpisode(nextEpisodeState)
    val playLabel =
        buildString {
            // Offer to resume once the episode has a meaningful view offset.
            append(if (nextEpisode != null && nextEpisode.viewOffset >= 30_000L) "Reprendre" else "Lecture")
            // The suffix is added only when both indices are positive. For example, parentIndex 2
            // and index 5 give "Lecture S2 E5".
            if (nextEpisode != null && nextEpisode.parentIndex > 0 && nextEpisode.index > 0) {
                append(" S${nextEpisode.parentIndex} E${nextEpisode.index}")
            }
        }
    // Keyed on nextEpisode, so the click always plays the episode the label shows. The series
    // metadata is read at click time.
    val onPlay = remember(nextEpisode, onPlayEpisode, metadataState) {
        {
            if (nextEpisode != null) {
                onPlayEpisode(readMetadata(metadataState), nextEpisode)
            } else {
                setMessage(statusState, "Aucun épisode lisible")
            }
        }
    }
    Action(playLabel, requester, active = true, onClick = onPlay)
    val watchedLabel = if (readWatched(watchedState)) {
        "Série marquée comme vue"
    } else {
        "Marquer la série comme vue"
    }
    val onToggleWatch = remember(watchedState, this, client, endpoint, metadataState) {
        {
            // Update the UI first, then save on a background thread and report failures on the main thread.
            val nextWatched = !readWatched(watchedState)
            setWatchedFlag(watchedState, nextWatched)
            // The save runs on a plain thread, so the network call stays off the main thread. On
            // failure only a status message is shown, and the flag keeps its new value.
            Thread {
                val saved = runCatching {
                    // The rating key is read when the save runs, not when the click happened.
                    client.setWatched(endpoint, readMetadata(metadataState).ratingKey, nextWatched)
                }.isSuccess
                if (!saved) {
                    // The status is Compose state, so the failure message is posted back to the
                    // main looper rather than set from the worker thread.
                    Handler(Looper.getMainLooper()).post {
                        setMessage(statusState, "Le serveur n'a pas enregistré le statut")
                    }
                }
            }.start()
        }
    }
    Action(watchedLabel, onClick = onToggleWatch)
}

@Composable
private fun Backdrop(
    backdropUrl: String?,
    trailerPlayer: ExoPlayer,
    backdrop: Bitmap?,
) {
    Box(Modifier.fillMaxSize()) {
        // A non-null URL shows the trailer player instead of the bitmap, even when a bitmap is
        // present.
        if (backdropUrl != null) {
            Box(Modifier.align(Alignment.CenterEnd).fillMaxWidth(0.62f).fillMaxHeight()) {
                // The factory runs once, so the player is attached only when the view is created.
                AndroidView(
                    factory = { context ->
                        val root = FrameLayout(context)
                        val playerView = (
                            LayoutInflater.from(context).inflate(R.layout.trailer_view, null) as PlayerView
                        ).apply {
                            player = trailerPlayer
                            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        }
                        root.addView(
                            playerView,
                            FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT,
                            ),
                        )
                        root
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        } else if (backdrop != null) {
            Image(
                bitmap = backdrop.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxWidth(0.62f)
                    .fillMaxHeight(),
                contentScale = ContentScale.Crop,
            )
        }
        // The picture covers the right 62% and starts at 38% of the width. The scrim stays fully
        // opaque to 46%, so the picture's left edge stays hidden, then thins to 0.28 alpha at 84%.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        0.00f to ink,
                        0.46f to ink,
                        0.66f to ink.copy(alpha = 0.88f),
                        0.84f to ink.copy(alpha = 0.28f),
                        1.00f to ink.copy(alpha = 0.42f),
                    ),
                ),
        )
        // The top and bottom are tinted, and the band from 18% to 72% is left clear.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0.00f to ink.copy(alpha = 0.72f),
                        0.18f to Color.Transparent,
                        0.72f to Color.Transparent,
                        1.00f to ink,
                    ),
                ),
        )
    }
}
