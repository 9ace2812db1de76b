/*
 * Builds the detail page for one movie or episode, and the small focusable widgets it is made of.
 * MovieDetailScreen first shows the item it was given; a keyed effect then loads full metadata,
 * the show, the theme URL and a background clip. Separate effects set the art, trailer and theme
 * players from that state. The pickers are seeded from a series choice or the playback settings,
 * and their current ids go to onPlay. Back, from the system or a key, closes the actor popup, then
 * the summary, then the page.
 */
package tv.soldefen.ui.detail

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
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
import androidx.compose.runtime.rememberCoroutineScope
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.soldefen.data.SeriesChoice
import tv.soldefen.player.PlaybackSettings
import tv.soldefen.plex.PersonInfo
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.ui.shell.PosterStore
import tv.soldefen.ui.theme.paper
import tv.soldefen.ui.theme.screenBackground

/**
 * The page of a movie or an episode: facts, summary, resolution/audio/subtitle pickers, play,
 * cast and actor popup, with the trailer (or the art) and the theme behind. An episode passes its
 * show's key and theme: the show's extras give the background clip and the show's cast comes
 * before the episode's guests.
 */
@Composable
fun MovieDetailScreen(
    item: Metadata,
    client: PlexClient,
    server: ServerEndpoint,
    settings: PlaybackSettings,
    onPlay: (full: Metadata, resolution: String, audio: String, subtitleId: String, resume: Boolean) -> Unit,
    onTrailer: (full: Metadata) -> Unit,
    onBack: () -> Unit,
    status: String = "",
    showKey: String = "",
    theme: String = "",
    seriesChoice: SeriesChoice? = null,
    themeVolume: Float = 0.5f,
    posters: PosterStore,
    token: String = "",
) {
    val context = LocalContext.current
    // Keyed on ratingKey, so opening another item resets these to the given item and clears the
    // loaded show, URLs and art.
    var full by remember(item.ratingKey) { mutableStateOf(item) }
    var show by remember(item.ratingKey) { mutableStateOf<Metadata?>(null) }
    var trailerUrl by remember(item.ratingKey) { mutableStateOf<String?>(null) }
    var themeUrl by remember(item.ratingKey) { mutableStateOf<String?>(null) }
    var art by remember(item.ratingKey) { mutableStateOf<Bitmap?>(null) }
    // Not keyed, so an open popup is kept when the item changes.
    var summaryOpen by remember { mutableStateOf(false) }
    var actor by remember { mutableStateOf<CastEntry?>(null) }
    var person by remember { mutableStateOf<PersonInfo?>(null) }
    val playFocus = remember { FocusRequester() }
    val castFocus = remember { FocusRequester() }
    val episode = item.type == "episode"

    // The same players as the show page: a muted looping trailer and the theme once.
    val audio = AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build()
    // Volume 0 and REPEAT_MODE_ONE make the trailer a silent loop; false in setAudioAttributes
    // means the player does not handle audio focus.
    val trailerPlayer = remember { ExoPlayer.Builder(context).build().apply { volume = 0f; repeatMode = Player.REPEAT_MODE_ONE; setAudioAttributes(audio, false) } }
    // The theme plays once at themeVolume; the effect below applies later volume changes without
    // rebuilding the player.
    val themePlayer = remember { ExoPlayer.Builder(context).build().apply { volume = themeVolume; repeatMode = Player.REPEAT_MODE_OFF; setAudioAttributes(audio, false) } }
    LaunchedEffect(themeVolume) { themePlayer.volume = themeVolume }
    // Both players are created once and handed to PlayerReleaseEffect as this effect's dispose
    // result.
    DisposableEffect(trailerPlayer, themePlayer) { PlayerReleaseEffect(trailerPlayer, themePlayer) }

    LaunchedEffect(item.ratingKey) {
        // Every load falls back: the page keeps the item it was given when the server fails.
        val loaded = withContext(Dispatchers.IO) { loadFullMetadata(client, server, item) } ?: item
        full = loaded
        // A blank showKey skips the show fetch, so a movie's show stays null.
        val owner = if (showKey.isBlank()) null else withContext(Dispatchers.IO) { loadMetadata(client, server, showKey) }
        show = owner
        // The theme source is chosen in this order: the theme argument, then the show's theme,
        // then the item's own.
        themeUrl = client.fileUrl(server, theme.ifBlank { owner?.theme.orEmpty() }.ifBlank { loaded.theme })
        // The clip from loadExtras is refetched in detail for its first media's first part key. If
        // that refetch fails, the clip as found is used; with no clip, the part is null.
        val clip = withContext(Dispatchers.IO) { loadExtras(client, server, showKey, loaded) }
        val part = clip?.let { found ->
            val detailed = withContext(Dispatchers.IO) { loadDetailedMetadata(client, server, found) }
            (detailed ?: found).media.firstOrNull()?.part?.firstOrNull()?.key
        }
        trailerUrl = client.fileUrl(server, part)
    }

    // The item's art is used, else the show's; for example, an episode with no art of its own
    // shows the series art.
    val artPath = full.art.ifBlank { show?.art.orEmpty() }
    LaunchedEffect(artPath) {
        if (artPath.isBlank()) return@LaunchedEffect
        // The cache key is per item, the request asks for 1280x720, and the bitmap arrives by
        // callback into art, which Backdrop draws.
        posters.load("art-${full.ratingKey}", artPath, client.wideSources(server, artPath, 1280, 720)) { bitmap -> art = bitmap }
    }

    LaunchedEffect(trailerUrl) {
        // A null URL, as before loading, leaves the player idle; each new URL replaces the media
        // item and starts it once prepared.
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

    LaunchedEffect(actor) {
        // The previous actor's details are cleared first, so the popup does not show another
        // person while loading; closing the popup also resets them.
        person = null
        val entry = actor ?: return@LaunchedEffect
        person = withContext(Dispatchers.IO) { loadPerson(client, server, entry, token) }
    }

    LaunchedEffect(item.ratingKey) {
        // Focus is requested after 60 ms, and any failure of requestFocus, such as an unattached
        // requester, is swallowed.
        delay(60)
        runCatching { playFocus.requestFocus() }
    }

    // The pickers start from the show's remembered choice, else the settings, as the episode queue does.
    val resolutions = remember(full) { MovieFacts.resolutionChoices(full) }
    val audios = remember(full) { MovieFacts.audioChoicesLabeled(full) }
    val subtitles = remember(full) { MovieFacts.subtitleOptions(full) }
    // Resolution restarts at native whenever full changes, unlike audio and subtitles, which are
    // derived.
    var resolution by remember(full) { mutableStateOf("native") }
    var audioChoice by remember(full) {
        // A remembered series audio is used only if it matches one of this item's audio choice
        // ids. Otherwise the default for the settings' audio language applies.
        mutableStateOf(seriesChoice?.audio?.takeIf { code -> audios.any { it.first == code } } ?: MovieFacts.defaultAudio(full, settings.audioLanguage))
    }
    var subtitleChoice by remember(full) {
        mutableStateOf(
            if (seriesChoice != null) MovieFacts.subtitleMatch(full, seriesChoice.subtitleLanguage, seriesChoice.subtitleForced)
            else MovieFacts.defaultSubtitle(full, settings.subtitleLanguage)
        )
    }

    // The show's (or the movie's) cast, then an episode's guests.
    val cast = remember(full, show) {
        // For an episode, the show's cast comes first, flagged false, and the episode's own roles
        // follow, flagged true; a movie's cast is all flagged false.
        if (episode) show?.role.orEmpty().map { CastEntry(it, false) } + full.role.map { CastEntry(it, true) }
        else full.role.map { CastEntry(it, false) }
    }

    // Back closes an open popup first, then the page.
    val back: () -> Unit = {
        when {
            actor != null -> actor = null
            summaryOpen -> summaryOpen = false
            else -> onBack()
        }
    }
    BackHandler(onBack = back)

    // Under 600 dp of width, the column fills the screen with smaller padding and title. Otherwise
    // it takes 62 percent, leaving the backdrop visible beside it.
    val compact = LocalConfiguration.current.screenWidthDp < 600
    Box(
        modifier = Modifier
            .fillMaxSize()
            .screenBackground()
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && (event.key == Key.Back || event.key == Key.Escape)) {
                    // Back and Escape key-downs are consumed here and go through the same back
                    // logic as BackHandler; other keys pass on.
                    back()
                    true
                } else false
            }
    ) {
        // Drawn first, so the text column overlays it.
        Backdrop(trailerUrl, trailerPlayer, art)
        Column(
            modifier = Modifier
                .fillMaxWidth(if (compact) 1f else 0.62f)
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(start = if (compact) 16.dp else 36.dp, top = if (compact) 16.dp else 28.dp, end = 16.dp, bottom = 20.dp)
        ) {
            if (episode) {
                // The season/episode label appears when either number is positive; for example,
                // parentIndex 2 and index 5 give S2 · E5.
                val number = if (full.parentIndex > 0 || full.index > 0) "S${full.parentIndex} · E${full.index}" else ""
                Text(
                    text = listOf(full.grandparentTitle.ifBlank { show?.title.orEmpty() }, number).filter { it.isNotBlank() }.joinToString("   "),
                    color = Color(0xFF9AA3AD), fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
            Text(text = full.title, color = paper, fontSize = if (compact) 24.sp else 32.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Blank facts, such as year 0 or the resolution when there is no media, are dropped
            // before joining.
            val facts = listOf(
                if (full.year > 0) full.year.toString() else "",
                MovieFacts.duration(full.duration),
                MovieFacts.languageLabels(full).joinToString(" "),
                if (full.media.isEmpty()) "" else MovieFacts.prettyResolution(MovieFacts.nativeResolution(full)),
            ).filter { it.isNotBlank() }.joinToString("   ")
            if (facts.isNotBlank()) Text(text = facts, modifier = Modifier.padding(top = 4.dp), color = paper, fontSize = 16.sp)
            val genres = MovieFacts.genres(full)
            if (genres.isNotBlank()) Text(text = genres, modifier = Modifier.padding(top = 2.dp), color = paper, fontSize = 15.sp)
            Text(
                text = "${MovieFacts.imdb(full)}    ${MovieFacts.audience(full)}    ${MovieFacts.stars(full)}",
                modifier = Modifier.padding(top = 2.dp), color = paper, fontSize = 15.sp
            )
            // Cut short here; OK opens the whole text.
            Chip(
                text = full.summary.ifBlank { "Résumé indisponible." },
                modifier = Modifier.padding(top = 8.dp),
                maxLines = 4,
            ) { summaryOpen = true }

            Picker("Qualité", resolutions, resolution) { resolution = it }
            Picker("Audio", audios, audioChoice) { audioChoice = it }
            // Subtitle options become id-to-label pairs, so the chosen value is the option id that
            // onPlay receives.
            Picker("Sous-titres", subtitles.map { it.id to it.label }, subtitleChoice) { subtitleChoice = it }

            FlowRow(
                modifier = Modifier.padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Resume is offered when there is a saved offset: the play chip then resumes, and
                // the extra restart frame calls onPlay with resume false.
                val resume = full.viewOffset > 0L
                Chip(text = if (resume) "Reprendre" else "Lecture", modifier = Modifier.focusRequester(playFocus)) {
                    onPlay(full, resolution, audioChoice, subtitleChoice, resume)
                }
                if (resume) {
                    FocusFrame(onClick = { onPlay(full, resolution, audioChoice, subtitleChoice, false) }) {
                        RestartChip.label()
                    }
                }
                // App gives episodes no trailer action.
                if (!episode) Chip(text = "Bande-annonce") { onTrailer(full) }
            }
            if (status.isNotBlank()) {
                Text(text = status, modifier = Modifier.padding(top = 8.dp), color = Color(0xFF9AA3AD), fontSize = 13.sp)
            }
            if (cast.isNotEmpty()) {
                CastRow(
                    cast = cast,
                    posters = posters,
                    thumbs = { client.thumbSources(server, it) },
                    requester = castFocus,
                    onOpen = { actor = it },
                    modifier = Modifier.padding(top = 16.dp),
                )
            }
        }
        if (summaryOpen) {
            // The popup's second line is the series title for an episode, otherwise year and
            // genres joined as on the facts line.
            val subtitle = if (episode) full.grandparentTitle else listOf(if (full.year > 0) full.year.toString() else "", MovieFacts.genres(full)).filter { it.isNotBlank() }.joinToString("   ")
            SummaryDialog(full.title, subtitle, full.summary) { summaryOpen = false }
        }
        // The popup gets the looked-up person, which is null while loading.
        actor?.let { entry ->
            ActorDialog(entry, person, posters, { client.thumbSources(server, it) }) { actor = null }
        }
    }
}

/** One row of choices; the focused choice is scrolled into view. */
@Composable
private fun Picker(title: String, choices: List<Pair<String, String>>, chosen: String, onChoose: (String) -> Unit) {
    // An empty choice list draws nothing, not even the title.
    if (choices.isEmpty()) return
    Text(text = title, modifier = Modifier.padding(top = 12.dp), color = Color(0xFF9AA3AD), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    FlowRow(modifier = Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each pair is id to label; the chip whose id equals chosen is drawn selected, and a click
        // reports its id.
        choices.forEach { (id, label) ->
            Chip(text = label, selected = id == chosen) { onChoose(id) }
        }
    }
}

@Composable
private fun Chip(text: String, modifier: Modifier = Modifier, selected: Boolean = false, maxLines: Int = 1, onClick: () -> Unit) {
    FocusFrame(modifier = modifier, selected = selected, onClick = onClick) {
        // A multi-line chip, like the summary, gets smaller normal-weight text; single-line chips
        // use larger semibold text.
        Text(
            text = text, color = Color.White, fontSize = if (maxLines > 1) 15.sp else 17.sp, lineHeight = 20.sp,
            fontWeight = if (maxLines > 1) FontWeight.Normal else FontWeight.SemiBold,
            maxLines = maxLines, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
        )
    }
}

@Composable
private fun FocusFrame(modifier: Modifier = Modifier, selected: Boolean = false, onClick: () -> Unit, content: @Composable () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val requester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    // Selected takes priority over focused for the fill, while the border shows only on focus, so
    // a selected chip that gains focus gets both.
    Box(
        modifier = modifier
            .bringIntoViewRequester(requester)
            .background(if (selected) Color(0x55FFFFFF) else if (focused) Color(38, 38, 38, 200) else Color.Transparent, RoundedCornerShape(12.dp))
            .border(2.dp, if (focused) paper else Color.Transparent, RoundedCornerShape(12.dp))
            .onFocusChanged {
                focused = it.isFocused
                // Gaining focus asks the enclosing scroll, through scrollChoiceIntoView, to bring
                // this frame into view.
                if (it.isFocused) scope.launch { scrollChoiceIntoView(requester) }
            }
            .clickable(onClick = onClick)
    ) { content() }
}
