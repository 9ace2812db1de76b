package tv.soldefen

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.Window
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.soldefen.data.SessionStore
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.PlexInvite
import tv.soldefen.plex.auth.PinAuthClient
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.plex.preroll.ClipKind
import tv.soldefen.ui.auth.LoginScreen
import tv.soldefen.ui.boot.BootScreen
import tv.soldefen.ui.detail.MovieDetailScreen
import tv.soldefen.ui.detail.SeriesScreen
import tv.soldefen.ui.player.ClipPlay
import tv.soldefen.ui.player.PlayerScreen
import tv.soldefen.ui.settings.InviteDialog
import tv.soldefen.ui.settings.LibraryPicker
import tv.soldefen.ui.shell.ClockChip
import tv.soldefen.ui.shell.ConfirmDialog
import tv.soldefen.ui.shell.LibraryPane
import tv.soldefen.ui.shell.PosterStore
import tv.soldefen.ui.shell.RailEntry
import tv.soldefen.ui.shell.Shelf
import tv.soldefen.ui.shell.ShellScreen
import tv.soldefen.ui.shell.UpdateDialog
import tv.soldefen.ui.theme.ThemeMode
import tv.soldefen.update.AppUpdate
import tv.soldefen.update.KeepOpen
import tv.soldefen.update.UpdateBus
import tv.soldefen.update.UpdateOffer
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// Playback timeline reports are sent one at a time on this executor.
private val timelineExecutor: ExecutorService = Executors.newSingleThreadExecutor()

@Composable
private fun App(
    store: SessionStore,
    client: PlexClient,
    pinAuth: PinAuthClient,
    posters: PosterStore,
    updates: AppUpdate,
    onLaunch: (String) -> Unit,
) {
    // Runs once for this composition, so the stored theme choice is applied before the first
    // frame; the remembered value itself is unused.
    remember {
        ThemeMode.neon = store.theme() == "neon"
        true
    }
    var themeVolume by remember { mutableIntStateOf(store.themeVolume()) }
    var token by remember { mutableStateOf(store.token()) }
    var servers by remember { mutableStateOf(store.servers()) }
    var serverIndex by remember { mutableStateOf(store.activeServerIndex()) }
    var settings by remember { mutableStateOf(store.settings()) }
    var entries by remember { mutableStateOf(railEntries(emptyList())) }
    var sections by remember { mutableStateOf<List<LibrarySection>>(emptyList()) }
    var showLibraries by remember { mutableStateOf(false) }
    // Whole catalog for the search pane, loaded on first visit (null = not loaded yet).
    var catalog by remember { mutableStateOf<List<Metadata>?>(null) }
    var selected by remember { mutableStateOf("home") }
    var pane by remember { mutableStateOf(LibraryPane.NEWS) }
    var shelves by remember { mutableStateOf<List<Shelf>>(emptyList()) }
    var items by remember { mutableStateOf<List<Metadata>>(emptyList()) }
    // Folders opened inside a library grid, deepest last.
    var stack by remember { mutableStateOf<List<Metadata>>(emptyList()) }
    var collection by remember { mutableStateOf<Metadata?>(null) }
    var updateStatus by remember { mutableStateOf("") }
    var updateProgress by remember { mutableFloatStateOf(-1f) }
    var updateDetail by remember { mutableStateOf("") }
    var serverNote by remember { mutableStateOf<String?>(null) }
    var startupOffer by remember { mutableStateOf<UpdateOffer?>(null) }
    var startupChecked by remember { mutableStateOf(false) }
    var inviteNotice by remember { mutableStateOf("") }
    var invites by remember { mutableStateOf<List<PlexInvite>?>(null) }
    var inviteBusy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("Choisissez une catégorie") }
    var clips by remember { mutableStateOf<List<ClipPlay>?>(null) }
    var lastPlay by remember { mutableStateOf<Triple<Metadata, String, Boolean>?>(null) }
    var detail by remember { mutableStateOf<Metadata?>(null) }
    // Pending confirmation: "signout" or "exit".
    var confirm by remember { mutableStateOf<String?>(null) }
    var series by remember { mutableStateOf<Metadata?>(null) }
    var seriesFocus by remember { mutableStateOf<String?>(null) }
    var season by remember { mutableStateOf<Metadata?>(null) }
    var episode by remember { mutableStateOf<Metadata?>(null) }
    // Rating key to focus again in the shell after a screen closes; the nonce forces the refocus.
    var returnFocus by remember { mutableStateOf<String?>(null) }
    var focusNonce by remember { mutableIntStateOf(0) }
    var playMessage by remember { mutableStateOf("") }
    // With no token there is nothing to boot, so the login screen shows at once and the bar starts
    // full; otherwise the bar starts at the boot's first stage.
    var ready by remember { mutableStateOf(token.isNullOrBlank()) }
    var progress by remember { mutableFloatStateOf(if (token.isNullOrBlank()) 1f else 0.04f) }
    var loadedUri by remember { mutableStateOf<String?>(null) }
    val server = servers.getOrNull(serverIndex)
    val context = LocalContext.current
    DisposableEffect(Unit) {
        // Any update message resets the progress bar and detail and closes the startup offer
        // dialog.
        UpdateBus.listener = { message ->
            updateStatus = message
            updateProgress = -1f
            updateDetail = ""
            startupOffer = null
        }
        onDispose { }
    }
    // The remembered back callback always calls this holder, which is reassigned on every
    // recomposition, so Back sees the current state rather than the state from the first
    // composition.
    val backAction = remember { mutableStateOf<() -> Unit>({}) }
    // Back handler of the running player, registered by PlayerScreen.
    var playerBack by remember { mutableStateOf<(() -> Boolean)?>(null) }
    // Back closes the topmost layer first.
    backAction.value = {
        val playerExit = playerBack
        when {
            clips != null -> {
                // The player's own back handler wins while a queue plays; without one, Back just
                // drops the queue.
                if (playerExit == null || !playerExit()) clips = null
            }
            startupOffer != null -> {
                // A running download cannot be dismissed with Back.
                if (updateStatus != "Téléchargement…") startupOffer = null
            }
            invites != null -> {
                // Invites being accepted cannot be dismissed with Back.
                if (!inviteBusy) invites = null
            }
            confirm != null -> confirm = null
            showLibraries -> showLibraries = false
            episode != null -> episode = null
            series != null -> {
                // Focus returns to the show that was opened, and the nonce bump makes the shell
                // refocus even if the key is unchanged.
                returnFocus = seriesFocus ?: series?.ratingKey
                focusNonce += 1
                series = null
                seriesFocus = null
                season = null
            }
            detail != null -> {
                returnFocus = detail?.ratingKey
                focusNonce += 1
                detail = null
            }
            // Leaves only the deepest open folder.
            stack.isNotEmpty() -> stack = stack.dropLast(1)
            collection != null -> collection = null
            selected != "home" -> {
                selected = "home"
                pane = LibraryPane.NEWS
            }
            else -> confirm = "exit"
        }
    }
    val backCallback = remember {
        // Enabled from the start, so Back is always handled here; at home with nothing open it
        // asks to exit instead of leaving.
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                backAction.value()
            }
        }
    }
    val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // Keyed on the dispatcher so the callback moves with it and is removed when this composable
    // leaves.
    DisposableEffect(dispatcher) {
        dispatcher?.addCallback(backCallback)
        onDispose { backCallback.remove() }
    }
    // Re-enables the callback whenever an overlay opens or closes.
    DisposableEffect(clips, detail, series, confirm) {
        backCallback.isEnabled = true
        onDispose { }
    }
    // Keep the screen on while a clip is playing.
    val playing = clips != null
    // Keyed on playing: the flag is set when a queue starts and cleared when it ends or this
    // composable leaves.
    DisposableEffect(playing) {
        val window: Window? = (context as? Activity)?.window
        if (playing && window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
    // Lets push() hand progress writes from worker threads to the main thread.
    val main = remember { Handler(Looper.getMainLooper()) }
    // Boot: discover and rank the servers, then load the first server's libraries and home rows.
    LaunchedEffect(token) {
        // Snapshot of the token this boot runs for.
        val current = token
        if (current.isNullOrBlank()) {
            ready = true
            return@LaunchedEffect
        }
        ready = false
        progress = 0.04f

        // Boot progress only moves forward and is always written on the main thread.
        fun push(value: Float) {
            // Values outside 0..1 are clamped and smaller values are ignored: after push(0.3f),
            // push(0.2f) keeps 0.3 and push(1.5f) gives 1.
            val clamped = value.coerceIn(0f, 1f)
            val apply = {
                if (clamped > progress) progress = clamped
            }
            if (Looper.myLooper() == Looper.getMainLooper()) apply() else main.post { apply() }
        }

        try {
            val found = stage(client, 0.04f, 0.28f, ::push) {
                val candidates = client.chooseServers(client.resources(current))
                // One thread per candidate, at most 6: 10 candidates get 6 threads. With no
                // candidates it still asks for 1, since a fixed pool needs at least one thread.
                val pool = Executors.newFixedThreadPool(candidates.size.coerceIn(1, 6))
                val reached = try {
                    // invokeAll waits for every probe and keeps the candidates' order, so
                    // reached[i] belongs to candidates[i]; a probe that threw becomes null.
                    pool.invokeAll(candidates.map { endpoint -> Callable { client.reach(endpoint) } })
                        .map { future -> runCatching { future.get() }.getOrNull() }
                } finally {
                    // Shut down even when invokeAll throws, so its threads never outlive the boot.
                    pool.shutdown()
                }
                // Reached endpoints replace their candidate in place; unreached ones stay in the
                // list as they were.
                var ordered = candidates.mapIndexed { index, endpoint -> reached[index] ?: endpoint }
                // A reachable server that actually has libraries goes first.
                val withLibraries = reached.filterNotNull().firstOrNull { endpoint ->
                    runCatching { client.sections(endpoint).isNotEmpty() }.getOrDefault(false)
                }
                if (withLibraries != null) {
                    // Moved to the front and removed elsewhere by clientIdentifier, so it appears
                    // only once.
                    ordered = listOf(withLibraries) +
                        ordered.filter { it.clientIdentifier != withLibraries.clientIdentifier }
                }
                ordered
            }
            // Index 0 because the preferred server was put first.
            store.saveServers(found, 0)
            servers = found
            serverIndex = 0
            val endpoint = found.firstOrNull()
            if (endpoint == null) {
                status = "Aucun serveur"
                // The finally block still ends the boot, so the shell opens with this status.
                return@LaunchedEffect
            }
            // Boot bar stages: 0.04–0.28 finding servers, 0.28–0.42 listing sections, 0.42–0.98
            // home rows, then 1.
            val loaded = stage(client, 0.28f, 0.42f, ::push) { client.sections(endpoint) }
            val visible = visibleSections(store, endpoint, loaded)
            sections = visible
            entries = railEntries(visible)
            loadedUri = endpoint.uri
            shelves = loadHome(client, endpoint, visible, 0.42f, 0.98f, ::push)
            items = emptyList()
            selected = "home"
            pane = LibraryPane.NEWS
            // Checks the unfiltered list, so this note only appears when the server has no
            // libraries at all, not when every library is hidden.
            status = if (loaded.isEmpty()) "Aucune bibliothèque disponible sur " + endpoint.name else "Accueil"
            push(1f)
        } catch (e: Exception) {
            // Any boot failure ends in the shell with the error as its status.
            status = e.message ?: "Serveur inaccessible"
        } finally {
            // Runs on every exit, early returns included: the byte listener is dropped and the
            // boot screen always gives way.
            client.onBytes = null
            progress = 1f
            ready = true
        }
    }
    // One update check per session, once booted and signed in.
    LaunchedEffect(ready, token) {
        if (ready && !startupChecked && !token.isNullOrBlank()) {
            // Set before the thread starts, so later changes of ready or token never start a
            // second check.
            startupChecked = true
            Thread {
                // A failed check is the same as no update.
                val offer = runCatching { updates.latest("1.5.4") }.getOrNull()
                if (offer != null) {
                    runOnUi { startupOffer = offer }
                }
            }.start()
        }
    }
    // These early returns keep every effect below from running until the boot is over and a token
    // exists.
    if (!ready) {
        BootScreen(progress, "1.5.4")
        return
    }
    if (token.isNullOrBlank()) {
        LoginScreen(pinAuth) { received ->
            store.saveToken(received)
            // Going back to not-ready shows the boot screen, and the new token restarts the boot
            // effect.
            progress = 0.04f
            ready = false
            token = received
        }
        return
    }
    // Server switch: reload the libraries unless they are already loaded for this server.
    LaunchedEffect(server?.uri) {
        val endpoint = server ?: return@LaunchedEffect
        // The boot already loaded this server's sections; skip the second request.
        if (loadedUri == endpoint.uri && sections.isNotEmpty()) return@LaunchedEffect
        runCatching { withContext(Dispatchers.IO) { client.sections(endpoint) } }
            .onSuccess { loaded ->
                val visible = visibleSections(store, endpoint, loaded)
                sections = visible
                entries = railEntries(visible)
                selected = "home"
                pane = LibraryPane.NEWS
                loadedUri = endpoint.uri
            }
            .onFailure {
                // On failure everything tied to the old server is cleared so its content is not
                // shown under the new server's name.
                sections = emptyList()
                entries = railEntries(emptyList())
                shelves = emptyList()
                items = emptyList()
                selected = "home"
                pane = LibraryPane.NEWS
                loadedUri = endpoint.uri
                status = endpoint.name + " : serveur injoignable"
            }
    }
    LaunchedEffect(server?.uri, sections) {
        // The search catalog belongs to one server and section set; it is dropped whenever either
        // changes.
        catalog = null
    }
    // Keyed on catalog == null so an invalidated catalog is loaded again while search stays open.
    LaunchedEffect(selected, server?.uri, sections, catalog == null) {
        val endpoint = server ?: return@LaunchedEffect
        if (selected != "search" || catalog != null) return@LaunchedEffect
        catalog = withContext(Dispatchers.IO) {
            // Lists every visible section one after another; one failing section fails the whole
            // load.
            sections.flatMap { section -> client.items(endpoint, section) }
        }
    }
    var collectionArt by remember { mutableStateOf<Bitmap?>(null) }
    // Keyed on items too, so the fallback below can run once the collection's contents arrive.
    LaunchedEffect(collection?.ratingKey, items) {
        val current = collection
        val endpoint = server
        if (current == null || endpoint == null) {
            collectionArt = null
            return@LaunchedEffect
        }
        var art = current.art
        if (art.isBlank()) {
            art = withContext(Dispatchers.IO) { client.collectionArt(endpoint, current) } ?: ""
        }
        // Without own art, borrow the backdrop of the first movie or show in the collection.
        if (art.isBlank()) {
            art = items.firstOrNull { (it.type == "movie" || it.type == "show") && !it.art.isBlank() }?.art ?: ""
        }
        if (art.isBlank()) return@LaunchedEffect
        // Cached under "art-" plus the rating key and asked for at 1280×720; the result is dropped
        // if another collection was opened meanwhile.
        posters.load("art-" + current.ratingKey, art, client.wideSources(endpoint, art, 1280, 720)) { bitmap ->
            if (collection?.ratingKey == current.ratingKey) {
                collectionArt = bitmap
            }
        }
    }
    val inFolder = stack.isNotEmpty() || collection != null
    // News rows show on home, or on a library's news pane, but never inside a folder or
    // collection.
    val showNews = selected != "settings" && selected != "search" && !inFolder &&
        (selected == "home" || pane == LibraryPane.NEWS)
    val showLibrary = selected != "home" && selected != "settings" && selected != "search" && !inFolder
    LaunchedEffect(selected, pane, stack, collection?.ratingKey, server?.uri, sections) {
        val endpoint = server ?: return@LaunchedEffect
        if (selected == "settings" || selected == "search") return@LaunchedEffect
        // The loading note only replaces an empty screen; content already shown stays until the
        // new result arrives.
        if (shelves.isEmpty() && items.isEmpty()) {
            status = "Chargement…"
        }
        // Only the deepest open folder is loaded.
        val top = stack.lastOrNull()
        val open = collection
        runCatching {
            withContext(Dispatchers.IO) { loadPane(client, endpoint, top, open, selected, sections, pane, entries) }
        }
            .onSuccess { loaded ->
                when (loaded) {
                    is Loaded.Rows -> {
                        shelves = loaded.rows
                        items = emptyList()
                        status = if (selected == "home" && sections.isEmpty()) {
                            "Aucune bibliothèque disponible sur " + endpoint.name + " (serveur injoignable ou vide)"
                        } else if (selected == "home") {
                            "Accueil"
                        } else {
                            "Quoi de neuf"
                        }
                    }
                    is Loaded.Grid -> {
                        items = loaded.items
                        shelves = emptyList()
                        status = loaded.title
                        val fullSection = loaded.fullSection
                        // Only a full section listing is passed on, along with the set of rating
                        // keys it holds.
                        if (fullSection != null) {
                            posters.syncSection(fullSection, loaded.items.map { it.ratingKey }.toSet())
                        }
                    }
                }
            }
            .onFailure { status = it.message ?: "Liste indisponible" }
    }
    LaunchedEffect(shelves, items, server?.uri) {
        val endpoint = server ?: return@LaunchedEffect
        // Prefetches thumbnails for everything on screen, rows and grid together.
        posters.prefetch(
            (shelves.flatMap { it.items } + items).map { item ->
                Triple(item.ratingKey, item.thumb, client.thumbSources(endpoint, item.thumb))
            },
        )
    }
    // Identifies what the shell shows, e.g. "3|LIBRARY|a,b|c" for section 3, library pane, folders
    // a then b, collection c; home news with nothing open is "home|NEWS||".
    val shelfKey = selected + "|" + pane.name + "|" + stack.joinToString(",") { it.ratingKey } + "|" +
        (collection?.ratingKey ?: "")
    val closeDetail: () -> Unit = {
        val ratingKey = detail?.ratingKey
        if (ratingKey != null) {
            returnFocus = ratingKey
            focusNonce += 1
        }
        detail = null
    }
    val closeSeries: () -> Unit = {
        returnFocus = seriesFocus ?: series?.ratingKey
        focusNonce += 1
        series = null
        seriesFocus = null
        season = null
        episode = null
    }
    val playEpisode: (String, Metadata, EpisodeChoice?, Boolean) -> Unit = { showKey, full, choice, resume ->
        if (server != null) {
            playMessage = ""
            // Queues are built off the main thread; the result or its error message is applied on
            // the UI thread.
            Thread {
                val built = runCatching {
                    buildEpisodeClips(client, server, store, settings, showKey, full, choice, resume)
                }
                runOnUi {
                    built.onSuccess { clips = it }.onFailure { playMessage = it.message ?: "" }
                }
            }.start()
        }
    }
    Box(Modifier.fillMaxSize()) {
        // A count is given only when a show library's grid has items; -1 means none.
        val seriesCount = if (pane == LibraryPane.LIBRARY && items.isNotEmpty() &&
            entries.firstOrNull { it.id == selected }?.type == "show"
        ) {
            items.size
        } else {
            -1
        }
        ShellScreen(
            server?.name ?: "Aucun serveur",
            entries,
            selected,
            pane,
            shelfKey,
            detail != null || series != null || clips != null || confirm != null || showLibraries ||
                startupOffer != null || invites != null,
            returnFocus,
            focusNonce,
            shelves,
            items,
            showNews,
            showLibrary,
            { item: Metadata -> (if (server != null) client.thumbSources(server, item.thumb) else null) ?: emptyList() },
            posters,
            if (collection != null) collectionArt else null,
            status,
            seriesCount,
            { entry: RailEntry ->
                selected = entry.id
                // Changing rail entry closes any folder or collection and starts on the news pane.
                stack = emptyList()
                collection = null
                pane = LibraryPane.NEWS
            },
            { item: Metadata ->
                when (item.type) {
                    "collection" -> collection = item
                    "show" -> {
                        seriesFocus = item.ratingKey
                        season = null
                        series = item
                    }
                    else -> detail = item
                }
            },
            { next: LibraryPane ->
                pane = next
                collection = null
                stack = emptyList()
            },
            {
                // Returns whether the shell's own Back was used up by closing a folder or
                // collection.
                if (stack.isNotEmpty()) {
                    stack = stack.dropLast(1)
                    true
                } else if (collection != null) {
                    collection = null
                    true
                } else {
                    false
                }
            },
            { item: Metadata, _ ->
                if (server != null) {
                    Thread {
                        val done = runCatching { client.removeFromContinueWatching(server, item) }.isSuccess
                        if (done) {
                            runOnUi {
                                // The item leaves the rows only after the server accepted the
                                // removal.
                                shelves = shelves.map { shelf ->
                                    shelf.copy(items = shelf.items.filter { it.ratingKey != item.ratingKey })
                                }
                            }
                        }
                    }.start()
                }
            },
            {
                SettingsPane(
                    store = store,
                    client = client,
                    updates = updates,
                    context = context,
                    onLaunch = onLaunch,
                    settings = settings,
                    onSettings = { settings = it },
                    servers = servers,
                    serverIndex = serverIndex,
                    onServer = { index ->
                        serverIndex = index
                        stack = emptyList()
                        selected = "home"
                    },
                    themeVolume = themeVolume,
                    onThemeVolume = { themeVolume = it },
                    notice = inviteNotice,
                    updateStatus = updateStatus,
                    updateProgress = updateProgress,
                    updateDetail = updateDetail,
                    serverNote = serverNote,
                    onInvites = { found ->
                        inviteBusy = false
                        invites = found
                    },
                    onLibraries = { showLibraries = true },
                    onSignOut = { confirm = "signout" },
                    onExit = { confirm = "exit" },
                    token = token ?: "",
                )
            },
            {
                SearchPane(
                    catalog = catalog,
                    posters = posters,
                    sources = { item -> if (server != null) client.thumbSources(server, item.thumb) else emptyList() },
                    onOpen = { item ->
                        if (item.type == "show") {
                            seriesFocus = item.ratingKey
                            season = null
                            series = item
                        } else {
                            detail = item
                        }
                    },
                )
            },
        )
        val open = detail
        // Hidden while a queue plays but kept in state, so closing the player returns here.
        if (open != null && server != null && clips == null) {
            MovieDetailScreen(
                open,
                client,
                server,
                settings,
                { full: Metadata, resolution: String, audio: String, subtitles: String, resume: Boolean ->
                    lastPlay = Triple(full, resolution, resume)
                    playMessage = ""
                    Thread {
                        val built = runCatching {
                            buildClips(client, server, store, settings, full, resolution, audio, subtitles, resume)
                        }
                        runOnUi {
                            built.onSuccess { clips = it }.onFailure { playMessage = it.message ?: "" }
                        }
                    }.start()
                },
                { full: Metadata ->
                    Thread {
                        val built = runCatching { buildTrailerClips(client, server, full, store, settings) }.getOrNull()
                        if (!built.isNullOrEmpty()) {
                            runOnUi { clips = built }
                        }
                    }.start()
                },
                closeDetail,
                playMessage,
                themeVolume = themeVolume / 100f,
                posters = posters,
                token = token ?: "",
            )
        }
        val show = series
        if (show != null && server != null && clips == null && episode == null) {
            SeriesScreen(
                show,
                season,
                client,
                server,
                posters,
                { picked: Metadata? -> season = picked },
                { picked: Metadata -> episode = picked },
                { owner: Metadata, next: Metadata ->
                    playEpisode(owner.ratingKey, next, null, next.viewOffset >= 30000L)
                },
                closeSeries,
                playMessage,
                themeVolume / 100f,
            )
        }
        val openEpisode = episode
        if (openEpisode != null && server != null && clips == null) {
            // Episodes without their show's keys borrow them from the open series.
            val showKey = openEpisode.grandparentRatingKey.ifBlank { show?.ratingKey ?: "" }
            val theme = openEpisode.grandparentTheme.ifBlank { show?.theme ?: "" }
            MovieDetailScreen(
                openEpisode,
                client,
                server,
                settings,
                { full: Metadata, resolution: String, audio: String, subtitles: String, resume: Boolean ->
                    playEpisode(showKey, full, EpisodeChoice(resolution, audio, subtitles), resume)
                },
                { _: Metadata -> },
                { episode = null },
                playMessage,
                showKey,
                theme,
                store.seriesChoice(showKey),
                themeVolume / 100f,
                posters,
                token ?: "",
            )
        }
        val queue = clips
        if (queue != null) {
            // A queue with a new first URL starts a new report state and session id; a rebuilt
            // queue with the same first URL keeps them.
            key(queue.firstOrNull()?.url) {
                val report = remember { ReportState() }
                val session = remember { UUID.randomUUID().toString() }
                // Compatibility mode is on globally or for this feature's title.
                val compat = settings.compat ||
                    settings.compatTitles.contains(queue.firstOrNull { it.kind == ClipKind.FEATURE }?.ratingKey)
                PlayerScreen(
                    queue,
                    settings.aspect,
                    settings.engine,
                    settings.player,
                    { ratingKey: String, state: String, time: Long, duration: Long ->
                        if (server != null) {
                            // One shared single thread sends reports in the order they were made.
                            timelineExecutor.execute {
                                report.send(client, server, session, ratingKey, state, time, duration)
                            }
                        }
                    },
                    { clips = null },
                    { back: (() -> Boolean)? -> playerBack = back },
                    compat,
                    {
                        val feature = clips?.firstOrNull { it.kind == ClipKind.FEATURE }
                        if (server != null && feature != null) {
                            // markCompat returns the updated settings, which replace the current
                            // ones.
                            settings = store.markCompat(feature.ratingKey)
                        }
                    },
                    settings.mpvMode,
                    settings.formatFix,
                    { clip: ClipPlay ->
                        if (server != null) {
                            Thread { runCatching { client.scrobble(server, clip.ratingKey) } }.start()
                        }
                    },
                    { clip: ClipPlay, index: Int ->
                        if (server != null) {
                            withContext(Dispatchers.IO) { selectSubtitle(client, server, clip, index) }
                        }
                    },
                    { clip: ClipPlay, audio: Int, previousUrl: String ->
                        if (server != null) {
                            withContext(Dispatchers.IO) { restartTranscode(client, server, clip, audio, previousUrl) }
                        }
                    },
                    { clip: ClipPlay, audio: Int, subtitles: Int, offset: Long, oldUrl: String ->
                        val endpoint = server
                        val last = lastPlay
                        // Rebuild the queue only for the title that was started from the detail screen.
                        if (endpoint == null || last == null || last.first.ratingKey != clip.ratingKey ||
                            clip.partId <= 0L
                        ) {
                            false
                        } else {
                            val built = withContext(Dispatchers.IO) {
                                buildClips(audio, last, subtitles, offset, client, endpoint, clip, store, oldUrl, settings)
                            }
                            // An empty rebuild leaves the playing queue untouched and returns
                            // false.
                            if (built.isNotEmpty()) {
                                clips = built
                                true
                            } else {
                                false
                            }
                        }
                    },
                )
            }
        }
        if (showLibraries) {
            LibraryPicker(
                servers,
                serverIndex,
                { target: ServerEndpoint -> client.sections(target) },
                { target: ServerEndpoint -> store.hiddenLibraries(target.clientIdentifier) },
                { target: ServerEndpoint, hidden: Set<String> ->
                    store.saveHiddenLibraries(target.clientIdentifier, hidden)
                    // Sections are only reloaded when the edited server is the active one.
                    if (server != null && target.clientIdentifier == server.clientIdentifier) {
                        Thread {
                            val loaded = runCatching { client.sections(target) }.getOrNull()
                            if (loaded != null) {
                                runOnUi {
                                    val visible = visibleSections(store, target, loaded)
                                    sections = visible
                                    entries = railEntries(visible)
                                    selected = "home"
                                }
                            }
                        }.start()
                    }
                },
                { showLibraries = false },
            )
        }
        // The clock is hidden during playback.
        if (clips == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopEnd) {
                ClockChip(Modifier.padding(top = 10.dp, end = 18.dp))
            }
        }
        val pending = invites
        if (pending != null && clips == null) {
            InviteDialog(
                pending,
                inviteBusy,
                {
                    val current = token
                    // inviteBusy blocks a second submit while one is running.
                    if (current != null && !inviteBusy) {
                        inviteBusy = true
                        Thread {
                            // The first failing accept stops the rest; the server list is
                            // refreshed either way.
                            runCatching { pending.forEach { client.acceptInvite(current, it) } }
                            val found = runCatching { client.chooseServers(client.resources(current)) }.getOrNull()
                            runOnUi {
                                inviteBusy = false
                                invites = null
                                if (found != null) {
                                    // The active server index is kept.
                                    store.saveServers(found, serverIndex)
                                    servers = found
                                }
                            }
                        }.start()
                    }
                },
                {
                    invites = null
                    inviteNotice = "Invitations laissées en attente"
                },
            )
        }
        val offer = startupOffer
        if (offer != null && clips == null) {
            UpdateDialog(
                "1.5.4",
                offer.version,
                updateStatus == "Téléchargement…",
                updateProgress,
                updateDetail,
                {
                    // This exact status marks a running download; Back and the dialog both test
                    // for it.
                    updateStatus = "Téléchargement…"
                    updateProgress = 0f
                    KeepOpen.on = true
                    Thread {
                        val result = runCatching {
                            updates.install(context, offer) { fraction -> runOnUi { updateProgress = fraction } }
                        }
                        runOnUi {
                            val error = result.exceptionOrNull()
                            // On success nothing is changed here; on failure the offer comes back
                            // with the error shown.
                            if (error != null) {
                                KeepOpen.on = false
                                updateDetail = error.message ?: ""
                                updateStatus = ""
                                startupOffer = offer
                            }
                        }
                    }.start()
                },
                { startupOffer = null },
            )
        }
        when (confirm) {
            "signout" -> ConfirmDialog(
                "Vous allez être déconnecté de Plex.",
                {
                    // A null token sends the boot effect straight to ready, which shows the login
                    // screen.
                    store.clear()
                    confirm = null
                    servers = emptyList()
                    token = null
                },
                { confirm = null },
            )
            "exit" -> ConfirmDialog(
                "Quitter Soldefen ?",
                {
                    confirm = null
                    (context as? Activity)?.finish()
                },
                { confirm = null },
            )
        }
    }
}
