package tv.soldefen.ui.detail

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.ui.shell.PosterStore
import tv.soldefen.ui.theme.Paper
import tv.soldefen.ui.theme.screenBackground

@Composable
fun SeriesScreen(
    seed: Metadata,
    season: Metadata?,
    client: PlexClient,
    server: ServerEndpoint,
    posters: PosterStore,
    onSeason: (Metadata?) -> Unit,
    onEpisode: (Metadata) -> Unit,
    onPlay: (Metadata, Metadata) -> Unit,
    onClose: () -> Unit,
    status: String = "",
    themeVolume: Float = 0.5f
) {
    val context = LocalContext.current
    var show by remember(seed.ratingKey) { mutableStateOf(seed) }
    var seasons by remember(seed.ratingKey) { mutableStateOf<List<Metadata>>(emptyList()) }
    var next by remember(seed.ratingKey) { mutableStateOf<Metadata?>(null) }
    var watched by remember(seed.ratingKey) { mutableStateOf(false) }
    // Keyed by the season, so a newly opened season starts empty instead of showing the previous
    // season's episodes.
    var episodes by remember(season?.ratingKey) { mutableStateOf<List<Metadata>>(emptyList()) }
    var trailerUrl by remember(seed.ratingKey) { mutableStateOf<String?>(null) }
    var themeUrl by remember(seed.ratingKey) { mutableStateOf<String?>(null) }
    var art by remember(seed.ratingKey) { mutableStateOf<Bitmap?>(null) }
    // Not keyed by season, so it outlives leaving a season. It resets only when a different show
    // opens.
    var lastSeason by remember(seed.ratingKey) { mutableStateOf<String?>(null) }
    var watchedNotice by remember { mutableStateOf("") }
    val playFocus = remember { FocusRequester() }
    val seasonFocus = remember { FocusRequester() }
    val episodeFocus = remember { FocusRequester() }

    var listState = rememberLazyListState()
    // The notice shows before the server answers. The request runs off the main thread, and a
    // failure posts its message back through the main looper.
    var setWatched = remember(client, server) {
        { key: String, state: Boolean, message: String ->
            watchedNotice = message
            Thread {
                runCatching { client.setWatched(server, key, state) }
                    .onFailure { Handler(Looper.getMainLooper()).post { watchedNotice = "Le serveur n'a pas enregistré le statut" } }
            }.start()
        }
    }

    // Passing false for audio focus handling lets the muted trailer and the theme play together
    // without either pausing the other.
    val audio = AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build()
    // The trailer loops muted behind the page; the theme song plays once at the chosen volume.
    val trailerPlayer = remember { ExoPlayer.Builder(context).build().apply { volume = 0f; repeatMode = Player.REPEAT_MODE_ONE; setAudioAttributes(audio, false) } }
    // The volume is read only when the player is created; the effect below applies later changes.
    val themePlayer = remember { ExoPlayer.Builder(context).build().apply { volume = themeVolume; repeatMode = Player.REPEAT_MODE_OFF; setAudioAttributes(audio, false) } }
    LaunchedEffect(themeVolume) { themePlayer.volume = themeVolume }
    // Both players are remembered once, so they are released only when the screen leaves
    // composition.
    DisposableEffect(trailerPlayer, themePlayer) { onDispose { trailerPlayer.release(); themePlayer.release() } }

    LaunchedEffect(seed.ratingKey) {
        // If the full metadata can't be fetched, the page keeps running on the seed.
        val full = withContext(Dispatchers.IO) { client.metadata(server, seed.ratingKey) } ?: seed
        show = full
        // A show with no episodes never counts as watched. Example: 10 of 10 viewed is watched, 9
        // of 10 is not.
        watched = full.leafCount > 0 && full.viewedLeafCount >= full.leafCount
        // The full record's theme is used when present, otherwise the seed's.
        themeUrl = client.fileUrl(server, full.theme.ifBlank { seed.theme })
        seasons = withContext(Dispatchers.IO) { client.seasons(server, full) }.filter { it.type == "season" }
        next = withContext(Dispatchers.IO) { client.nextUp(server, full) }
        val extra = withContext(Dispatchers.IO) { client.extras(server, full) }
        // Prefers the detailed record's first media part and falls back to the extra as found.
        // Either may have no part key.
        val part = extra?.let { found ->
            val detailed = withContext(Dispatchers.IO) { client.detailed(server, found) }
            (detailed ?: found).media.firstOrNull()?.part?.firstOrNull()?.key
        }
        trailerUrl = client.fileUrl(server, part)
    }

    LaunchedEffect(show.art) {
        if (show.art.isBlank()) return@LaunchedEffect
        // The cache key is per show, so two shows never share a backdrop.
        posters.load("art-${show.ratingKey}", show.art, client.wideSources(server, show.art, 1280, 720)) { bitmap -> art = bitmap }
    }

    LaunchedEffect(season?.ratingKey) {
        // Returning to the show page (season null) exits here, so lastSeason keeps the season just
        // closed for the focus restore.
        val source = season ?: return@LaunchedEffect
        lastSeason = source.ratingKey
        episodes = withContext(Dispatchers.IO) { client.episodes(server, source) }.filter { it.type == "episode" }
    }

    LaunchedEffect(trailerUrl) {
        // With no trailer URL the player is never given an item and stays idle.
        val url = trailerUrl ?: return@LaunchedEffect
        trailerPlayer.setMediaItem(MediaItem.fromUri(url))
        trailerPlayer.prepare()
        trailerPlayer.playWhenReady = true
    }

    LaunchedEffect(themeUrl) {
        val url = themeUrl ?: return@LaunchedEffect
        themePlayer.setMediaItem(MediaItem.fromUri(url))
        themePlayer.prepare()
        themePlayer.playWhenReady = true
    }

    // Back on the show page, focus returns to the season that was open, else to the play button.
    LaunchedEffect(season?.ratingKey, seasons) {
        if (season != null) return@LaunchedEffect
        // The wait lets the play button or season row compose and attach its requester first.
        // requestFocus throws when no node holds the requester, hence runCatching.
        delay(60)
        runCatching {
            // seasonFocus sits only on the season whose key equals lastSeason, so it is requested
            // only when that season is in the loaded list.
            if (lastSeason != null && seasons.any { it.ratingKey == lastSeason }) seasonFocus.requestFocus() else playFocus.requestFocus()
        }
    }

    // Scroll to the episode in progress, else the first unwatched one, else the first.
    LaunchedEffect(episodes) {
        // Example: episodes 1-2 viewed, 3 with viewOffset 1200, 4 unseen: index 2, episode 3. With
        // none in progress, the first with viewCount 0 wins.
        if (episodes.isEmpty()) return@LaunchedEffect
        val index = episodes.indexOfFirst { it.viewOffset > 0L }.takeIf { it >= 0 }
            ?: episodes.indexOfFirst { it.viewCount == 0 }.takeIf { it >= 0 }
            ?: 0
        listState.scrollToItem(index)
        // The wait lets the item scrolled to be composed before it takes focus.
        delay(80)
        runCatching { episodeFocus.requestFocus() }
    }

    // This must pick the same row as the scroll effect above, since episodeFocus is attached only
    // to the row at resumeIndex; change both together or the focus request finds no target.
    val resumeIndex = remember(episodes) {
        episodes.indexOfFirst { it.viewOffset > 0L }.takeIf { it >= 0 }
            ?: episodes.indexOfFirst { it.viewCount == 0 }.takeIf { it >= 0 }
            ?: 0
    }

    // Narrow screens use the full width and scroll the show page.
    val compact = LocalConfiguration.current.screenWidthDp < 600

    Box(
        modifier = Modifier
            .fillMaxSize()
            .screenBackground()
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && (event.key == Key.Back || event.key == Key.Escape)) {
                    // Back first leaves an open season, then closes the screen. It is consumed
                    // either way.
                    if (season != null) onSeason(null) else onClose()
                    true
                } else false
            }
    ) {
        Backdrop(trailerUrl, trailerPlayer, art)
        if (season == null) {
            val seasonsLabel = when {
                show.childCount > 1 -> "${show.childCount} saisons"
                show.childCount == 1 -> "1 saison"
                else -> ""
            }
            val episodesLabel = if (show.leafCount > 0) "${show.leafCount} épisodes" else ""
            // Blank parts are dropped before joining. Example: year 2019, 3 seasons, no episodes
            // gives "2019   3 saisons".
            val facts = listOf(if (show.year > 0) show.year.toString() else "", seasonsLabel, episodesLabel)
                .filter { it.isNotBlank() }
                .joinToString("   ")
            Column(
                modifier = Modifier
                    .fillMaxWidth(if (compact) 1f else 0.62f)
                    .fillMaxHeight()
                    .then(if (compact) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                    .padding(start = if (compact) 16.dp else 36.dp, top = if (compact) 16.dp else 28.dp, end = 16.dp, bottom = 20.dp)
            ) {
                Text(text = show.title, color = Paper, fontSize = if (compact) 24.sp else 32.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (show.tagline.isNotBlank()) {
                    Text(text = show.tagline, modifier = Modifier.padding(top = 4.dp), color = Color(0xFFC5CDD6), fontSize = 16.sp, maxLines = 2)
                }
                if (facts.isNotBlank()) {
                    Text(text = facts, modifier = Modifier.padding(top = 4.dp), color = Paper, fontSize = 16.sp)
                }
                val genres = MovieFacts.genres(show)
                if (genres.isNotBlank()) {
                    Text(text = genres, modifier = Modifier.padding(top = 2.dp), color = Paper, fontSize = 15.sp)
                }
                Text(
                    text = "${MovieFacts.imdb(show)}    ${MovieFacts.audience(show)}    ${MovieFacts.stars(show)}",
                    modifier = Modifier.padding(top = 2.dp),
                    color = Paper,
                    fontSize = 15.sp
                )
                Text(text = show.summary.ifBlank { "Résumé indisponible." }, modifier = Modifier.padding(top = 8.dp), color = Color(0xFFD5DBE2), fontSize = 15.sp, lineHeight = 20.sp, maxLines = 5, overflow = TextOverflow.Ellipsis)
                FlowRow(
                    modifier = Modifier.padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Action(text = next?.let { "Lire ${it.title}" } ?: "Lire", modifier = Modifier.focusRequester(playFocus)) {
                        // Nothing happens until the next episode has loaded.
                        next?.let { onPlay(show, it) }
                    }
                    Action(text = if (watched) "Marquer non vu" else "Marquer comme vu") {
                        // The label flips at once. A server failure only changes the notice.
                        val value = !watched
                        watched = value
                        watchedNotice = ""
                        Thread {
                            runCatching { client.setWatched(server, show.ratingKey, value) }
                                .onFailure { Handler(Looper.getMainLooper()).post { watchedNotice = "Le serveur n'a pas enregistré le statut" } }
                        }.start()
                    }
                }
                if (status.isNotBlank() || watchedNotice.isNotBlank()) {
                    // A status passed in takes precedence over the watched notice.
                    Text(text = status.ifBlank { watchedNotice }, modifier = Modifier.padding(top = 8.dp), color = Color(0xFF9AA3AD), fontSize = 13.sp)
                }
                // The scrolling compact column has no fixed height to share out with weight, so it
                // uses a fixed gap. The wide layout pushes the season row to the bottom.
                if (compact) Spacer(modifier = Modifier.height(16.dp)) else Spacer(modifier = Modifier.weight(1f))
                Text(text = "Saisons", color = Paper, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(top = 8.dp)) {
                    items(seasons, key = { it.ratingKey }) { item ->
                        val seen = item.leafCount > 0 && item.viewedLeafCount >= item.leafCount
                        Action(
                            text = item.title,
                            modifier = if (item.ratingKey == lastSeason) Modifier.focusRequester(seasonFocus) else Modifier,
                            onLongClick = { setWatched(item.ratingKey, !seen, if (seen) "Saison marquée non vue" else "Saison marquée vue") }
                        ) { onSeason(item) }
                    }
                }
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth(if (compact) 1f else 0.62f)
                    .fillMaxHeight()
                    .padding(start = if (compact) 16.dp else 36.dp, top = if (compact) 16.dp else 24.dp, end = 16.dp, bottom = 16.dp)
            ) {
                Text(text = show.title, color = Color(0xFF9AA3AD), fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(text = season.title, color = Paper, fontSize = 28.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                // The watched notice replaces the hint once one is set.
                Text(text = watchedNotice.ifBlank { "Appui long : marquer vu / non vu" }, modifier = Modifier.padding(top = 4.dp), color = Color(0xFF9AA3AD), fontSize = 12.sp)
                if (season.summary.isNotBlank()) {
                    Text(text = season.summary, modifier = Modifier.padding(top = 6.dp), color = Color(0xFFD5DBE2), fontSize = 14.sp, lineHeight = 19.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                }
                LazyColumn(
                    modifier = Modifier.padding(top = 12.dp).fillMaxSize(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    itemsIndexed(episodes, key = { _, item -> item.ratingKey }) { index, item ->
                        val unseen = item.viewCount == 0
                        Action(
                            text = item.title,
                            modifier = if (index == resumeIndex) Modifier.focusRequester(episodeFocus) else Modifier,
                            onLongClick = { setWatched(item.ratingKey, unseen, if (unseen) "Épisode marqué vu" else "Épisode marqué non vu") }
                        ) { onEpisode(item) }
                    }
                }
            }
        }
    }
}

@Composable
private fun Action(
    text: String,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit
) {
    val focused = remember { mutableStateOf(false) }
    Text(
        text = text,
        color = Color.White,
        fontSize = if (text.length <= 2) 42.sp else 21.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = modifier
            .background(if (focused.value) Color(38, 38, 38, 200) else Color.Transparent, RoundedCornerShape(14.dp))
            .border(2.dp, if (focused.value) Paper else Color.Transparent, RoundedCornerShape(14.dp))
            .onFocusChanged { focused.value = it.isFocused }
            .combinedClickable(onClick = onClick, onLongClick = onLongClick, role = Role.Button)
            .focusable()
            .height(42.dp)
            .padding(horizontal = 14.dp, vertical = 10.dp)
    )
}
