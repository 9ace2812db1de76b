/*
 * Shows the detail pages for a TV series: a show page with an episode list per season, a poster
 * page with a row of season cards, and the season card, episode row, backdrop and image pieces
 * they use. Data is fetched through the client on the IO dispatcher and written into Compose state
 * that is remembered per series or per season rating key, so a new key starts from empty state.
 * Images go through the poster store, which a cached bitmap can answer at once or a later load can
 * fill. Watched flags change on screen first and are then sent to the server from a background
 * thread, with an error notice posted back to the main thread if the call fails.
 */
package tv.soldefen.ui.detail

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent as NativeKeyEvent
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tv.soldefen.R
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.ui.shell.PosterStore
import tv.soldefen.ui.theme.Accent
import tv.soldefen.ui.theme.FocusRing
import tv.soldefen.ui.theme.Muted
import tv.soldefen.ui.theme.Paper
import tv.soldefen.ui.theme.accent
import tv.soldefen.ui.theme.focusRing
import tv.soldefen.ui.theme.ink
import tv.soldefen.ui.theme.paper
import tv.soldefen.ui.theme.screenBackground
import tv.soldefen.ui.theme.signal
import tv.soldefen.ui.theme.tapOrHold

/**
 * Shows one series in two modes chosen by season: with season null it is the show page with facts,
 * actions and a season row; otherwise it lists that season's episodes. The caller owns the season
 * choice: opening a season calls onSeason with it, and Back calls onSeason(null) before it ever
 * calls onClose. Effects keyed on seed.ratingKey load the full metadata, seasons, next episode,
 * theme song and trailer in that order.
 */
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
    // Used only to build the two players below.
    val context = LocalContext.current
    // Starts as the seed so the page can draw at once; the load effect replaces it with the full
    // metadata. Every state keyed on seed.ratingKey starts over when a different series is shown.
    var show by remember(seed.ratingKey) { mutableStateOf(seed) }
    var seasons by remember(seed.ratingKey) { mutableStateOf<List<Metadata>>(emptyList()) }
    var next by remember(seed.ratingKey) { mutableStateOf<Metadata?>(null) }
    var watched by remember(seed.ratingKey) { mutableStateOf(false) }
    // Keyed on the season, so choosing a season or returning to the show page empties the list
    // before the new episodes arrive.
    var episodes by remember(season?.ratingKey) { mutableStateOf<List<Metadata>>(emptyList()) }
    var trailerUrl by remember(seed.ratingKey) { mutableStateOf<String?>(null) }
    var themeUrl by remember(seed.ratingKey) { mutableStateOf<String?>(null) }
    var art by remember(seed.ratingKey) { mutableStateOf<Bitmap?>(null) }
    // Rating key of the last opened season, kept after the page goes back to the show view so
    // focus can return to that season's card.
    var lastSeason by remember(seed.ratingKey) { mutableStateOf<String?>(null) }
    // Not keyed, so a notice keeps its text when the season or series changes.
    var watchedNotice by remember { mutableStateOf("") }
    // States set by a long press, by rating key, so the next long press on the same row flips back.
    val marks = remember(seed.ratingKey) { mutableStateMapOf<String, Boolean>() }
    // playFocus is attached to the play action, seasonFocus only to the card whose key equals
    // lastSeason, and episodeFocus only to the row at resumeIndex.
    val playFocus = remember { FocusRequester() }
    val seasonFocus = remember { FocusRequester() }
    val episodeFocus = remember { FocusRequester() }

    // Shared by the scroll effect and the episode LazyColumn so the effect can move the list.
    var listState = rememberLazyListState()
    // Remembered per client and server. It updates the notice and the mark right away on the
    // calling thread, then sends the change on a new thread; a failure posts the error text
    // through the main looper, because Compose state is meant to be written from the main thread.
    var setWatched = remember(client, server) {
        { key: String, state: Boolean, message: String ->
            watchedNotice = message
            marks[key] = state
            Thread {
                runCatching { client.setWatched(server, key, state) }
                    .onFailure { Handler(Looper.getMainLooper()).post { watchedNotice = "Le serveur n'a pas enregistré le statut" } }
            }.start()
        }
    }

    // Media usage with music content; both players pass false for audio focus handling, so neither
    // requests audio focus.
    val audio = AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build()
    // The trailer loops muted behind the page; the theme song plays once at the chosen volume.
    val trailerPlayer = remember { ExoPlayer.Builder(context).build().apply { volume = 0f; repeatMode = Player.REPEAT_MODE_ONE; setAudioAttributes(audio, false) } }
    // Built once with the first themeVolume; the effect below keeps the volume in step with later
    // values.
    val themePlayer = remember { ExoPlayer.Builder(context).build().apply { volume = themeVolume; repeatMode = Player.REPEAT_MODE_OFF; setAudioAttributes(audio, false) } }
    LaunchedEffect(themeVolume) { themePlayer.volume = themeVolume }
    // The players are remembered without keys and reused across series changes, so they are
    // released only when this screen leaves the composition.
    DisposableEffect(trailerPlayer, themePlayer) { onDispose { trailerPlayer.release(); themePlayer.release() } }

    // The steps run one after another: each IO call waits for the previous, so the trailer URL is
    // the last value set. A null result from loadMetadata falls back to the seed. watched needs at
    // least one episode and all of them viewed: leafCount 10 with viewedLeafCount 10 gives true,
    // and leafCount 0 gives false.
    LaunchedEffect(seed.ratingKey) {
        val full = withContext(Dispatchers.IO) { loadMetadata(client, server, seed.ratingKey) } ?: seed
        show = full
        watched = full.leafCount > 0 && full.viewedLeafCount >= full.leafCount
        // A blank theme in the full metadata falls back to the seed's theme path.
        themeUrl = client.fileUrl(server, full.theme.ifBlank { seed.theme })
        // Only children of type "season" are kept.
        seasons = withContext(Dispatchers.IO) { client.seasons(server, full) }.filter { it.type == "season" }
        next = withContext(Dispatchers.IO) { client.nextUp(server, full) }
        val extra = withContext(Dispatchers.IO) { client.backgroundClip(server, full) }
        // With no clip found, part is null. Otherwise the detailed metadata is preferred, falling
        // back to the found item, and the key of the first part of its first media is taken.
        val part = extra?.let { found ->
            val detailed = withContext(Dispatchers.IO) { client.detailed(server, found) }
            (detailed ?: found).media.firstOrNull()?.part?.firstOrNull()?.key
        }
        // part may be null here; whatever fileUrl returns then decides whether Backdrop plays a
        // trailer or shows the still art.
        trailerUrl = client.fileUrl(server, part)
    }

    // Keyed on show.art, so it runs again when the full metadata replaces the seed's art. The
    // "art-" prefix keeps this 1280×720 backdrop apart from posters cached under the bare rating
    // key.
    LaunchedEffect(show.art) {
        if (show.art.isBlank()) return@LaunchedEffect
        posters.load("art-${show.ratingKey}", show.art, client.wideSources(server, show.art, 1280, 720)) { bitmap -> art = bitmap }
    }

    // A null season leaves the emptied episode list as it is. Otherwise the season is recorded as
    // lastSeason for the focus effect, and only children of type "episode" are kept.
    LaunchedEffect(season?.ratingKey) {
        val source = season ?: return@LaunchedEffect
        lastSeason = source.ratingKey
        episodes = withContext(Dispatchers.IO) { client.episodes(server, source) }.filter { it.type == "episode" }
    }

    // Each new URL replaces the trailer's media item, prepares it and starts it; the player loops
    // it muted. A null URL leaves the player untouched.
    LaunchedEffect(trailerUrl) {
        val url = trailerUrl ?: return@LaunchedEffect
        trailerPlayer.setMediaItem(MediaItem.fromUri(url))
        trailerPlayer.prepare()
        trailerPlayer.playWhenReady = true
    }

    // Same steps for the theme song, which plays once at the current theme volume.
    LaunchedEffect(themeUrl) {
        val url = themeUrl ?: return@LaunchedEffect
        themePlayer.setMediaItem(MediaItem.fromUri(url))
        themePlayer.prepare()
        themePlayer.playWhenReady = true
    }

    // Back on the show page, focus returns to the season that was open, else to the play button.
    LaunchedEffect(season?.ratingKey, seasons) {
        if (season != null) return@LaunchedEffect
        delay(60)
        runCatching {
            if (lastSeason != null && seasons.any { it.ratingKey == lastSeason }) seasonFocus.requestFocus() else playFocus.requestFocus()
        }
    }

    // Scroll to the episode in progress, else the first unwatched one, else the first.
    LaunchedEffect(episodes) {
        // With viewOffsets [0, 0, 1200] the index is 2. With no offsets and viewCounts [1, 1, 0]
        // it is also 2. With every episode watched it is 0. The list is scrolled first so that row
        // is composed, and after 80 ms the row is focused.
        if (episodes.isEmpty()) return@LaunchedEffect
        val index = episodes.indexOfFirst { it.viewOffset > 0L }.takeIf { it >= 0 }
            ?: episodes.indexOfFirst { it.viewCount == 0 }.takeIf { it >= 0 }
            ?: 0
        listState.scrollToItem(index)
        delay(80)
        runCatching { episodeFocus.requestFocus() }
    }

    // Same rule as the scroll effect, so the focus requester sits on the row the effect scrolled
    // to; the two must stay in agreement.
    val resumeIndex = remember(episodes) {
        episodes.indexOfFirst { it.viewOffset > 0L }.takeIf { it >= 0 }
            ?: episodes.indexOfFirst { it.viewCount == 0 }.takeIf { it >= 0 }
            ?: 0
    }

    // Narrow screens use the full width and scroll the show page.
    val compact = LocalConfiguration.current.screenWidthDp < 600

    // Back and Escape are caught in the preview pass on KeyDown and consumed. Each press goes one
    // level up: from the episode list to the show page, and from there it closes the page.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .screenBackground()
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && (event.key == Key.Back || event.key == Key.Escape)) {
                    if (season != null) onSeason(null) else onClose()
                    true
                } else false
            }
    ) {
        // Drawn first, so the text and lists of both modes sit on top of it.
        Backdrop(trailerUrl, trailerPlayer, art)
        if (season == null) {
            // childCount 3 gives "3 saisons" and 1 gives "1 saison". 0 gives an empty label, which
            // the filter below drops.
            val seasonsLabel = when {
                show.childCount > 1 -> "${show.childCount} saisons"
                show.childCount == 1 -> "1 saison"
                else -> ""
            }
            val episodesLabel = if (show.leafCount > 0) "${show.leafCount} épisodes" else ""
            // Year 2019, two seasons and no episodes give "2019   2 saisons"; the parts are joined
            // with three spaces.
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
                // Shown only when the genre text is not blank.
                val genres = MovieFacts.genres(show)
                if (genres.isNotBlank()) {
                    Text(text = genres, modifier = Modifier.padding(top = 2.dp), color = Paper, fontSize = 15.sp)
                }
                // Always shown; the three parts are joined with four spaces.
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
                    // The label names the next episode when one is known. With next null the
                    // action does nothing.
                    Action(text = next?.let { "Lire ${it.title}" } ?: "Lire", modifier = Modifier.focusRequester(playFocus)) {
                        next?.let { onPlay(show, it) }
                    }
                    // Flips the whole show's flag on screen at once and clears any old notice,
                    // then sends the change on a new thread. A failure posts the error notice
                    // through the main looper. The per-row marks are not touched.
                    Action(text = if (watched) "Marquer non vu" else "Marquer comme vu") {
                        val value = !watched
                        watched = value
                        watchedNotice = ""
                        Thread {
                            runCatching { client.setWatched(server, show.ratingKey, value) }
                                .onFailure { Handler(Looper.getMainLooper()).post { watchedNotice = "Le serveur n'a pas enregistré le statut" } }
                        }.start()
                    }
                }
                // status takes the place of watchedNotice whenever it is not blank.
                if (status.isNotBlank() || watchedNotice.isNotBlank()) {
                    Text(text = status.ifBlank { watchedNotice }, modifier = Modifier.padding(top = 8.dp), color = Color(0xFF9AA3AD), fontSize = 13.sp)
                }
                // On wide screens the weighted spacer pushes the season row to the bottom of the
                // column; the scrolling compact layout uses a fixed 16 dp gap.
                if (compact) Spacer(modifier = Modifier.height(16.dp)) else Spacer(modifier = Modifier.weight(1f))
                Text(text = "Saisons", color = Paper, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(top = 8.dp)) {
                    // A mark from an earlier long press wins over the server counts. A long press
                    // sends the opposite value, so the next press on the same card flips it back.
                    items(seasons, key = { it.ratingKey }) { item ->
                        val seen = marks[item.ratingKey] ?: (item.leafCount > 0 && item.viewedLeafCount >= item.leafCount)
                        Action(
                            text = item.title,
                            modifier = if (item.ratingKey == lastSeason) Modifier.focusRequester(seasonFocus) else Modifier,
                            onLongClick = { setWatched(item.ratingKey, !seen, if (seen) "Saison marquée non vue" else "Saison marquée vue") }
                        ) { onSeason(item) }
                    }
                }
            }
        } else {
            // Episode list for the chosen season; the show title above it is dimmed, and the
            // season title is set larger.
            Column(
                modifier = Modifier
                    .fillMaxWidth(if (compact) 1f else 0.62f)
                    .fillMaxHeight()
                    .padding(start = if (compact) 16.dp else 36.dp, top = if (compact) 16.dp else 24.dp, end = 16.dp, bottom = 16.dp)
            ) {
                Text(text = show.title, color = Color(0xFF9AA3AD), fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(text = season.title, color = Paper, fontSize = 28.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                // Shows the last watched notice, or the long-press hint when there is none.
                Text(text = watchedNotice.ifBlank { "Appui long : marquer vu / non vu" }, modifier = Modifier.padding(top = 4.dp), color = Color(0xFF9AA3AD), fontSize = 12.sp)
                if (season.summary.isNotBlank()) {
                    Text(text = season.summary, modifier = Modifier.padding(top = 6.dp), color = Color(0xFFD5DBE2), fontSize = 14.sp, lineHeight = 19.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                }
                LazyColumn(
                    modifier = Modifier.padding(top = 12.dp).fillMaxSize(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // A mark of true means seen, so unseen becomes false. With no mark, viewCount
                    // 0 counts as unseen. The long press sends unseen as the new watched value: an
                    // unseen episode is marked watched, and a seen one is marked not watched.
                    itemsIndexed(episodes, key = { _, item -> item.ratingKey }) { index, item ->
                        val unseen = marks[item.ratingKey]?.not() ?: (item.viewCount == 0)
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

/**
 * Text used as a focusable button. Texts of one or two characters get 42 sp and longer ones 21 sp.
 * The focus flag, kept locally, switches on the dark rounded fill and the border. onLongClick may
 * be null, in which case only the tap is handled.
 */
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

/**
 * Fills the screen behind the page. When a URL is given, the trailer player's video covers the
 * right 62 % of the width; otherwise the still bitmap covers that area, cropped; with neither,
 * only the gradients are drawn. The two gradient layers always cover the whole screen.
 */
@Composable
internal fun Backdrop(
    backdropUrl: String?,
    trailerPlayer: ExoPlayer,
    backdrop: Bitmap?,
) {
    Box(Modifier.fillMaxSize()) {
        if (backdropUrl != null) {
            Box(Modifier.align(Alignment.CenterEnd).fillMaxWidth(0.62f).fillMaxHeight()) {
                // The factory builds the view once: it inflates the layout, casts it to PlayerView
                // and hands it the shared player. Zoom mode fills the area by cropping the video.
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
        // The horizontal layer is solid ink up to 46 %, 88 % at 66 %, 28 % at 84 % and 42 % at the
        // right edge, so text on the left stays on a dark ground while the right shows the video.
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
        // The vertical layer darkens the top 18 % and fades in full ink at the bottom from 72 %
        // down.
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

/**
 * Series detail page: poster + meta + overview on the left, horizontal list of
 * season cards on the right. D-pad up/down jumps between Watchlist and the row;
 * left/right navigates seasons. A tap on a season card opens it through [onOpen];
 * a long press marks the whole season as seen or unseen.
 */
@Composable
fun SeriesScreen(
    series: Metadata,
    seasons: List<Metadata>,
    watchlisted: Boolean,
    client: PlexClient,
    endpoint: ServerEndpoint,
    store: PosterStore,
    onWatchlistToggle: () -> Unit,
    onOpen: (Metadata) -> Unit,
    onBack: () -> Unit,
) {
    // Re-sync from `series` when the prop changes.
    var watchlistedState by remember(series.ratingKey, series.viewedLeafCount, series.leafCount) {
        // Reset to the watchlisted argument when the series key or its viewed or total counts
        // change; a tap flips it locally in the meantime.
        mutableStateOf(watchlisted)
    }
    // Starts true, so the back handler below starts disabled.
    var watchlistedPatched by remember(series.ratingKey, series.viewedLeafCount, series.leafCount) {
        mutableStateOf(true)
    }
    // Makes the focus effect run its body once per key set; setting it true relaunches the effect,
    // which then returns at once.
    var resumed by remember(series.ratingKey, series.viewedLeafCount, series.leafCount) {
        mutableStateOf(false)
    }

    // Map of season ratingKey → viewedLeafCount, bumped optimistically when a
    // season's "mark all seen" action fires. Lets the season card's badges
    // update without waiting for the server round-trip.
    val seasonViewOverrides = remember(series.ratingKey) { mutableStateMapOf<String, Int>() }

    // One requester per season, rebuilt when the count or the series changes; index i belongs to
    // the card at position i in the row.
    val seasonRequesters = remember(seasons.size, series.ratingKey) {
        List(seasons.size) { FocusRequester() }
    }

    // Enabled only while watchlistedPatched is false; a Back press then sets it true, which
    // disables this handler again.
    BackHandler(enabled = !watchlistedPatched) { watchlistedPatched = true }

    // The first launch marks itself done, waits 120 ms for the row to attach, then focuses the
    // first season card, with any failure absorbed. An empty season list leaves nothing to focus.
    LaunchedEffect(seasonRequesters.size, resumed) {
        if (resumed) return@LaunchedEffect
        resumed = true
        delay(120)
        seasonRequesters.firstOrNull()?.let { runCatching { it.requestFocus() } }
    }

    val watchlistFocus = remember(series.ratingKey) { FocusRequester() }

    Box(Modifier.fillMaxSize().background(ink)) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 36.dp, bottom = 56.dp, start = 60.dp, end = 60.dp),
            horizontalArrangement = Arrangement.spacedBy(36.dp),
        ) {
            Column(
                modifier = Modifier.width(300.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Box(
                    modifier = Modifier
                        .size(width = 300.dp, height = 450.dp)
                        .clip(RoundedCornerShape(4.dp))
                ) {
                    // The series poster is cached under the bare rating key.
                    RemoteImage(
                        store, series.ratingKey, series.thumb,
                        urls = client.thumbSources(endpoint, series.thumb),
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                // One season with eight episodes reads "1 saison · 8 épisodes"; counts of 0 or 1
                // take no plural s.
                Text(
                    "${seasons.size} saison${if (seasons.size > 1) "s" else ""} · ${series.leafCount} épisode${if (series.leafCount > 1) "s" else ""}",
                    modifier = Modifier.padding(top = 12.dp),
                    color = paper,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 17.sp,
                    softWrap = false,
                    maxLines = 1,
                )
                if (series.summary.isNotEmpty()) {
                    // Line breaks and runs of spaces in the summary become single spaces.
                    Text(
                        series.summary.collapseWhitespace(),
                        modifier = Modifier.padding(top = 8.dp),
                        color = Muted,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 6,
                    )
                }
            }

            // ── RIGHT: watchlist + seasons ──
            Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        series.title,
                        modifier = Modifier.weight(1f),
                        color = paper,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.ExtraBold,
                        lineHeight = 34.sp,
                        letterSpacing = (-0.5).sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.width(16.dp))
                    // The label changes at once from the local flag; the caller is then told to
                    // change the real watchlist.
                    WatchlistToggle(
                        active = watchlistedState,
                        focusRequester = watchlistFocus,
                        onClick = {
                            watchlistedState = !watchlistedState
                            onWatchlistToggle()
                        },
                    )
                }

                Spacer(Modifier.height(36.dp))

                Text(
                    "SAISONS",
                    modifier = Modifier.padding(bottom = 10.dp),
                    color = signal,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold,
                    lineHeight = 14.sp,
                    letterSpacing = 2.5.sp,
                    softWrap = false,
                    maxLines = 1,
                )

                // Seasons row.
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    contentPadding = PaddingValues(end = 8.dp),
                ) {
                    // Items are keyed by rating key. An override replaces only viewedLeafCount
                    // through copy, so a season with leafCount 10 marked seen is drawn with
                    // viewedLeafCount 10.
                    itemsIndexed(
                        items = seasons,
                        key = { _, s -> s.ratingKey },
                    ) { i, season ->
                        val override = seasonViewOverrides[season.ratingKey]
                        val effective = if (override != null) {
                            season.copy(viewedLeafCount = override)
                        } else {
                            season
                        }
                        // onClick opens the season as it came from the list, not the copy with the
                        // override.
                        SeasonCard(
                            metadata = effective,
                            client = client,
                            endpoint = endpoint,
                            store = store,
                            requester = seasonRequesters.getOrNull(i),
                            onClick = { onOpen(season) },
                            onToggle = { seen ->
                                if (seen) {
                                    // Marking seen sets the override to the episode count and
                                    // calls setSeen; marking unseen sets it to 0 and calls
                                    // setUnseen.
                                    seasonViewOverrides[season.ratingKey] = season.leafCount
                                    client.setSeen(endpoint, season.ratingKey)
                                } else {
                                    seasonViewOverrides[season.ratingKey] = 0
                                    client.setUnseen(endpoint, season.ratingKey)
                                }
                            },
                        )
                    }
                }
            }
        }

        // Both are rebuilt when the season count changes, which relaunches the effect that uses
        // them.
        val watchlistUp  = remember(seasonRequesters.size) { FocusRequester() }
        val watchlistDown = remember(seasonRequesters.size) { FocusRequester() }

        // Back leaves the page through onBack.
        LeaveOnBack(
            onBack = onBack,
            topFocus = watchlistFocus,
            bottomFocus = seasonRequesters.firstOrNull(),
        )

        // Watchlist vertical wiring with the seasons row.
        LaunchedEffect(watchlistUp, watchlistDown) {
            watchlistUp.moveFocusTo(watchlistFocus)
            watchlistDown.moveFocusTo(seasonRequesters.firstOrNull())
        }
    }
}

/**
 * Poster card for one season. A tap opens it; a touch hold, or a center key held for at least 8
 * repeats, marks the whole season seen or unseen. viewed is a local copy of the viewed count that
 * is reset only when the rating key changes; a long press sets it to leafCount or 0 before
 * onToggle reports the new value.
 */
@Composable
internal fun SeasonCard(
    metadata: Metadata,
    client: PlexClient,
    endpoint: ServerEndpoint,
    store: PosterStore,
    requester: FocusRequester?,
    onClick: () -> Unit,
    onToggle: (Boolean) -> Unit,
) {
    val focused = remember { mutableStateOf(false) }
    val viewed = remember(metadata.ratingKey) { mutableStateOf(metadata.viewedLeafCount) }
    val hovered = remember { mutableStateOf(false) }

    // leafCount 10 with viewed 4 leaves 6; a viewed count above leafCount is clamped to 0.
    val unseen = (metadata.leafCount - viewed.value).coerceAtLeast(0)
    // Long press marks the whole season seen if anything is left, otherwise unseen.
    val handleLongPress: () -> Unit = { if (unseen > 0) { viewed.value = metadata.leafCount; onToggle(true) } else { viewed.value = 0; onToggle(false) } }
    val handleClick: () -> Unit = { onClick() }

    Column(
        modifier = Modifier
            .width(100.dp)
            .then(
                if (requester != null) Modifier.focusRequester(requester) else Modifier
            )
            .onFocusChanged { focused.value = it.isFocused }
            .tapOrHold(handleClick, handleLongPress)
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // This branch is checked first, so a center key held for 8 or more repeats toggles
                // the season instead of opening it; KeyDowns with fewer repeats fall through to
                // the open branch.
                when {
                    e.nativeKeyEvent.keyCode == NativeKeyEvent.KEYCODE_DPAD_CENTER &&
                        e.nativeKeyEvent.repeatCount >= 8 -> {
                        hovered.value = true
                        if (unseen > 0) { viewed.value = metadata.leafCount; onToggle(true) }
                        else { viewed.value = 0; onToggle(false) }
                        true
                    }
                    // Enter, numpad Enter and the center key open the season on KeyDown, and the
                    // event is consumed.
                    e.key == Key.Enter || e.key == Key.NumPadEnter || e.key == Key.DirectionCenter -> {
                        hovered.value = true
                        onClick(); true
                    }
                    else -> false
                }
            }
            .focusable(),
    ) {
        Box(
            modifier = Modifier
                .size(width = 100.dp, height = 150.dp)
                .clip(RoundedCornerShape(4.dp)),
        ) {
            RemoteImage(
                store, metadata.ratingKey, metadata.thumb,
                client.thumbSources(endpoint, metadata.thumb),
                Modifier.fillMaxSize(),
            )
            // "Reste n" appears only on a season that is partly watched: leafCount 10 with viewed
            // 4 shows "Reste 6", and viewed 0 shows nothing. It never appears together with the
            // check mark, which needs unseen to be 0.
            if (unseen > 0 && viewed.value > 0) {
                Text(
                    "Reste $unseen",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .background(signal.copy(alpha = 0.9f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 5.dp, vertical = 0.dp),
                    color = ink,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 12.sp,
                )
            }
            // The check mark needs at least one episode and all of them viewed.
            if (metadata.leafCount > 0 && viewed.value >= metadata.leafCount) {
                Text(
                    "✓",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .background(accent.copy(alpha = 0.9f), RoundedCornerShape(50))
                        .padding(horizontal = 6.dp),
                    color = ink,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 14.sp,
                )
            }
            // The ring is drawn last in the box, above the image and badges.
            if (focused.value) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .border(3.dp, focusRing, RoundedCornerShape(4.dp)),
                )
            }
        }
        // index 2 gives "Saison 2". An index of 0 falls back to the title, and with a blank title
        // the card reads "Spéciaux".
        Text(
            text = when {
                metadata.index > 0 -> "Saison ${metadata.index}"
                metadata.title.isNotBlank() -> metadata.title
                else -> "Spéciaux"
            },
            modifier = Modifier.padding(top = 4.dp),
            color = if (focused.value) accent else paper,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 15.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // No count line for a season with no episodes; one episode takes the singular.
        if (metadata.leafCount > 0) {
            Text(
                if (metadata.leafCount == 1) "1 épisode" else "${metadata.leafCount} épisodes",
                color = Color(0xFF9AA3AD),
                fontSize = 11.sp,
                lineHeight = 13.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * Wide row for one episode with a 16:9 thumbnail, title, duration and summary. A tap, or a select
 * key released after a short press, plays the episode; a touch hold or a long key press flips the
 * local seen flag and reports it through onWatchedChanged. Seen rows drop the progress bar and
 * show "Vu".
 */
@Composable
internal fun EpisodeRow(
    episode: Metadata,
    client: PlexClient,
    endpoint: ServerEndpoint,
    store: PosterStore,
    requester: FocusRequester?,
    onClick: () -> Unit,
    onWatchedChanged: (watched: Boolean) -> Unit,
) {
    // Drives the focus border and the accent title color.
    var rowFocused by remember { mutableStateOf(false) }
    // Vu : état local, initialisé depuis le serveur (viewCount) et réinitialisé quand ratingKey change.
    var seen by remember(episode.ratingKey) { mutableStateOf(episode.viewCount > 0) }
    // Set by a confirmed long key press so the KeyUp that ends the same press does not also play.
    var held by remember { mutableStateOf(false) }
    // Only an unseen episode with a positive offset and duration shows progress: 1,200,000 out of
    // 2,400,000 gives 0.5, and the ratio is clamped to 0..1.
    val progress = if (!seen && episode.viewOffset > 0L && episode.duration > 0L)
        (episode.viewOffset.toFloat() / episode.duration).coerceIn(0f, 1f) else 0f
    val dur = MovieFacts.duration(episode.duration)

    // Ligne large : miniature 16:9 à gauche, infos à droite, anneau de focus et fond arrondi.
    val rowModifier = Modifier
        .fillMaxWidth()
        .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
        .onFocusChanged { rowFocused = it.isFocused }
        // Tap = lecture ; appui long = bascule Vu (miroir géré sur le `when` clavier plus bas).
        .tapOrHold(
            onTap = { onClick() },
            onHold = {
                seen = !seen
                onWatchedChanged(seen)
            },
        )
        .onPreviewKeyEvent { e ->
            val select = e.key == Key.DirectionCenter || e.key == Key.Enter
            when {
                // Appui long confirmé : Vu bascule, et le KeyUp suivant ne déclenche pas la lecture.
                select && e.type == KeyEventType.KeyDown && e.nativeKeyEvent.isLongPress && !held -> {
                    // held also stops later events from the same press from flipping the flag
                    // again while the key stays down.
                    held = true
                    seen = !seen
                    onWatchedChanged(seen)
                    true
                }
                // Lecture sur le relâchement, sauf si l'appui long vient de s'activer.
                select && e.type == KeyEventType.KeyUp -> {
                    // held is always cleared on KeyUp, so the next short press plays normally.
                    val wasHeld = held
                    held = false
                    if (!wasHeld) onClick()
                    true
                }
                else -> false
            }
        }
        .focusable()
        .border(2.dp, if (rowFocused) FocusRing else Color.Transparent, RoundedCornerShape(6.dp))
        .background(Color(0xCC1C2128), RoundedCornerShape(6.dp))
        .padding(6.dp)

    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            // Miniature 16:9 ; le Box porte la barre de progression par-dessus l'image.
            modifier = Modifier
                .size(width = 150.dp, height = 84.dp)
                .clip(RoundedCornerShape(4.dp)),
        ) {
            // The thumbnail is cached under the episode's rating key, the same key the store uses
            // for other images of that item.
            RemoteImage(store, episode.ratingKey, episode.thumb, client.wideSources(endpoint, episode.thumb), Modifier.fillMaxSize())
            // Barre fine (4 dp) en bas de la miniature : épisode commencé mais pas fini.
            if (progress > 0f) {
                // A full-width dark track first, then an accent fill over it whose width is the
                // progress fraction: 0.5 fills half the thumbnail.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomStart)
                        .height(4.dp)
                        .background(Color.Black.copy(alpha = 0.6f)),
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress)
                        .align(Alignment.BottomStart)
                        .height(4.dp)
                        .background(Accent),
                )
            }
        }
        Column(modifier = Modifier.weight(1f)) {
            // Index 3 gives the prefix "E3  ·  "; index 0 shows the title alone.
            Text(
                text = (if (episode.index > 0) "E${episode.index}  ·  " else "") + episode.title,
                color = if (rowFocused) Accent else Paper,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Shown only when the formatted duration is not blank.
            if (dur.isNotBlank()) {
                Text(
                    text = dur,
                    modifier = Modifier.padding(top = 2.dp),
                    color = Color(0xFF9AA3AD),
                    fontSize = 12.sp,
                )
            }
            if (episode.summary.isNotBlank()) {
                Text(
                    text = episode.summary,
                    modifier = Modifier.padding(top = 3.dp),
                    color = Color(0xFFD5DBE2),
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (seen) {
            // Indicateur « vu » à droite.
            Text(
                text = "Vu",
                modifier = Modifier.padding(end = 6.dp),
                color = Accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

private fun episodeRowFocused(state: MutableState<Boolean>) = state.value
private fun setEpisodeRowFocused(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun episodeRowWatched(state: MutableState<Boolean>) = state.value
private fun setEpisodeRowWatched(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun episodeRowExpanded(state: MutableState<Boolean>) = state.value
private fun setEpisodeRowExpanded(state: MutableState<Boolean>, v: Boolean) { state.value = v }

// Flips the watched flag and reports the new value.
private fun toggleEpisodeRowWatched(onToggle: (Boolean) -> Unit, watched: MutableState<Boolean>) {
    // The flag is read back after it is written, so the callback always gets the value just set.
    setEpisodeRowWatched(watched, !episodeRowWatched(watched)); onToggle(episodeRowWatched(watched))
}

/**
 * Image from the poster store inside a dark placeholder box. A bitmap already in the cache is
 * shown on the first frame; otherwise the store's callback fills it in later. A blank path shows
 * only the placeholder.
 */
@Composable
fun RemoteImage(
    posters: PosterStore,
    key: String,
    path: String,
    urls: List<String>,
    modifier: Modifier,
) {
    // Keyed on key and path, so a new path starts from the cache again; a blank path skips the
    // lookup and stays null.
    val bitmap = remember(key, path) { mutableStateOf(if (path.isBlank()) null else posters.peek(key, path)) }
    // Load the image only when it isn't already cached.
    LaunchedEffect(key, path) {
        if (!path.isBlank() && bitmap.value == null) {
            posters.load(key, path, urls) { bitmap.value = it }
        }
    }
    // The dark background stays visible until a bitmap arrives, and behind transparent areas after
    // that.
    Box(modifier = modifier.background(Color(0xFF2A333C)), contentAlignment = Alignment.TopStart) {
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

/** The summary as one paragraph: runs of spaces and line breaks become one space. */
private fun String.collapseWhitespace(): String = replace(Regex("\\s+"), " ").trim()

/** The watchlist button beside the series title. */
@Composable
private fun WatchlistToggle(active: Boolean, focusRequester: FocusRequester, onClick: () -> Unit) {
    // The label follows the active flag; focus is reached through the requester passed in by the
    // page.
    Action(text = if (active) "Dans ma liste" else "Ajouter à ma liste", modifier = Modifier.focusRequester(focusRequester), onClick = onClick)
}

/** Back leaves the page. Up and Down move between [topFocus] and [bottomFocus] by the default focus search. */
@Composable
private fun LeaveOnBack(onBack: () -> Unit, topFocus: FocusRequester, bottomFocus: FocusRequester?) {
    // Enabled by default, so Back always calls onBack while this is composed.
    BackHandler(onBack = onBack)
}

/** Moves focus to [target] when one is given and attached. */
private fun FocusRequester.moveFocusTo(target: FocusRequester?) {
    // The same requester is skipped. runCatching absorbs the exception requestFocus throws when
    // the target is not attached to any composable.
    if (target != null && target != this) runCatching { target.requestFocus() }
}
