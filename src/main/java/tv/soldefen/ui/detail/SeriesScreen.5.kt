package tv.soldefen.ui.detail

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import tv.soldefen.plex.model.Metadata
import tv.soldefen.ui.shell.PosterStore

private fun episodeRowFocused(state: MutableState<Boolean>) = state.value
private fun setEpisodeRowFocused(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun episodeRowWatched(state: MutableState<Boolean>) = state.value
private fun setEpisodeRowWatched(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun episodeRowExpanded(state: MutableState<Boolean>) = state.value
private fun setEpisodeRowExpanded(state: MutableState<Boolean>, v: Boolean) { state.value = v }

// Flips the watched flag and reports the new value.
private fun toggleEpisodeRowWatched(onToggle: (Boolean) -> Unit, watched: MutableState<Boolean>) {
    // onToggle receives the value after the flip, not the one before it.
    setEpisodeRowWatched(watched, !episodeRowWatched(watched)); onToggle(episodeRowWatched(watched))
}

@Composable
fun RemoteImage(
    posters: PosterStore,
    key: String,
    path: String,
    urls: List<String>,
    modifier: Modifier,
) {
    // Keyed on key and path, so a new image resets to the cached copy (or null) instead of showing
    // the previous bitmap. A blank path always starts empty.
    val bitmap = remember(key, path) { mutableStateOf(if (path.isBlank()) null else posters.peek(key, path)) }
    // Load the image only when it isn't already cached.
    LaunchedEffect(key, path) {
        // A blank path or a cache hit from peek skips loading, so an already-shown bitmap is never
        // fetched again.
        if (!path.isBlank() && bitmap.value == null) {
            // Whatever the callback passes replaces the current value, null included.
            posters.load(key, path, urls) { bitmap.value = it }
        }
    }
    // The background colour stays visible until a bitmap arrives, and stays for good when the path
    // is blank.
    Box(modifier = modifier.background(Color(0xFF2A333C)), contentAlignment = Alignment.TopStart) {
        // Copied to a local because a MutableState property cannot be smart-cast to non-null.
        val b = bitmap.value
        if (b != null) {
            Image(
                b.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

private fun setSeriesShow(state: MutableState<Metadata?>, metadata: Metadata?) { state.value = metadata }

private fun setSeriesSeasons(state: MutableState<List<Metadata>>, list: List<Metadata>) { state.value = list }

private fun setSelectedSeason(state: MutableState<Metadata?>, metadata: Metadata?) { state.value = metadata }

private fun setSeasonEpisodes(state: MutableState<List<Metadata>>, list: List<Metadata>) { state.value = list }

private fun setSeriesTitle(state: MutableState<String>, s: String) { state.value = s }

private fun setSeriesSummary(state: MutableState<String>, s: String) { state.value = s }

private fun setBackdropBitmap(state: MutableState<Bitmap?>, bitmap: Bitmap?) { state.value = bitmap }

private fun setThemeKey(state: MutableState<String>, s: String) { state.value = s }

private fun setFocusedKey(state: MutableState<String>, s: String) { state.value = s }
