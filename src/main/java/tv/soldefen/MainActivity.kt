/*
 * Hosts a Compose interface for signing in to Plex, browsing a Plex media server's libraries and
 * playing titles through a clip queue. MainActivity builds one shared OkHttp client and the
 * network services on it, then hands them to App. App keeps every piece of navigation and dialog
 * state in remembered Compose state and draws the shell, detail, series, player and dialog layers
 * on top of each other. Loading runs in effects keyed on the token, the server and the current
 * selection; the boot effect ranks reachable servers and loads sections and home shelves while
 * moving a forward-only progress bar. Play requests build ClipPlay lists off the main thread with
 * buildQueue or buildEpisodeQueue and publish them through runOnUi, and setting clips opens the
 * player; Back goes through one callback whose action is rebuilt on every recomposition and closes
 * the topmost open layer first.
 */
package tv.soldefen

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Window
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
import androidx.core.os.LocaleListCompat
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import tv.soldefen.common.OutsideHosts
import tv.soldefen.data.SeriesChoice
import tv.soldefen.data.SessionStore
import tv.soldefen.player.Delivery
import tv.soldefen.player.DeliveryPlanner
import tv.soldefen.player.DeviceCodecs
import tv.soldefen.player.PlaybackSettings
import tv.soldefen.player.PlayerKind
import tv.soldefen.player.StreamUrlFactory
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.PlexInvite
import tv.soldefen.plex.auth.PinAuthClient
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.MediaInfo
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.plex.preroll.ClipKind
import tv.soldefen.ui.auth.LoginScreen
import tv.soldefen.ui.boot.BootScreen
import tv.soldefen.ui.detail.MovieDetailScreen
import tv.soldefen.ui.detail.MovieFacts
import tv.soldefen.ui.detail.SeriesScreen
import tv.soldefen.ui.player.AudioChoice
import tv.soldefen.ui.player.BackgroundPause
import tv.soldefen.ui.player.ClipPlay
import tv.soldefen.ui.player.PlayerScreen
import tv.soldefen.ui.player.SubChoice
import tv.soldefen.ui.settings.InviteDialog
import tv.soldefen.ui.settings.LibraryPicker
import tv.soldefen.ui.settings.SettingsScreen
import tv.soldefen.ui.shell.ClockChip
import tv.soldefen.ui.shell.ConfirmDialog
import tv.soldefen.ui.shell.LibraryPane
import tv.soldefen.ui.shell.PosterStore
import tv.soldefen.ui.shell.RailEntry
import tv.soldefen.ui.shell.SearchScreen
import tv.soldefen.ui.shell.Shelf
import tv.soldefen.ui.shell.ShellScreen
import tv.soldefen.ui.shell.UpdateDialog
import tv.soldefen.ui.shell.sectionGlyph
import tv.soldefen.ui.theme.SoldefenTheme
import tv.soldefen.ui.theme.ThemeMode
import tv.soldefen.update.AppUpdate
import tv.soldefen.update.KeepOpen
import tv.soldefen.update.UpdateBus
import tv.soldefen.update.UpdateOffer

/**
 * Creates the services once per onCreate and ties two shared flags to the activity lifecycle:
 * KeepOpen is cleared whenever the activity starts, and the registered BackgroundPause action runs
 * whenever it stops.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The store is read first because the UI language, the client id and the saved session all
        // come from it.
        val store = SessionStore(this)

        // Applied before setContent, so the stored UI language is already in place when the first
        // composition runs.
        applyLanguage(store.settings().uiLanguage)

        // One client serves Plex calls, PIN sign-in, poster downloads and update downloads, so
        // every request passes through the OutsideHosts interceptor and shares the 8 s connect and
        // 25 s read timeouts.
        val http = OkHttpClient.Builder()
            .addInterceptor(OutsideHosts)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .build()

        // The Plex client and the PIN sign-in client are built with the same stored client id, so
        // sign-in and later server calls present the same client identifier.
        val plex = PlexClient(clientId = store.clientId(), http = http)
        val pinAuth = PinAuthClient(http = http, clientId = store.clientId())
        // Poster bitmaps are kept under the app's cache directory and fetched with the shared
        // client.
        val posters = PosterStore(applicationContext.cacheDir, http)
        val update = AppUpdate(http)

        setContent {
            SoldefenTheme {
                // Keyed on the activity, so App gets the same onLaunch reference across
                // recompositions.
                val onLanguage = remember(this) { this::applyLanguage }
                // Every service is created once here and passed down, so App and all helpers below
                // share one PlexClient, including the onBytes hook that the boot stages set and
                // clear.
                App(
                    store = store,
                    client = plex,
                    pinAuth = pinAuth,
                    posters = posters,
                    updates = update,
                    onLaunch = onLanguage,
                )
            }
        }
    }

    /** Clears the [KeepOpen] flag whenever the activity comes to the foreground. */
    override fun onStart() {
        super.onStart()
        // KeepOpen.on is set to true when an update download starts; coming back to the foreground
        // resets it to false.
        KeepOpen.on = false
    }

    /** Runs the [BackgroundPause] action, if one is registered, when the activity leaves the screen. */
    override fun onStop() {
        super.onStop()
        BackgroundPause.action?.invoke()
    }

    /** Switch the UI language app-wide. [code] is "system" or a BCP-47 tag ("fr"). */
    fun applyLanguage(code: String) {
        // An empty locale list makes AppCompat follow the system language.
        val locales = if (code == "system") LocaleListCompat.getEmptyLocaleList() else LocaleListCompat.forLanguageTags(code)
        // A tag such as "fr" becomes a one-entry locale list; the settings screens call this again
        // through the onLaunch callback when the language changes, so a new choice applies without
        // restarting.
        AppCompatDelegate.setApplicationLocales(locales)
    }
}

/** Boot progress only moves forward and is always written on the main thread. */
internal object AppProgress {
    /**
     * Clamps the value to 0..1, then raises the state only when the new value is higher, so late
     * or out-of-order reports from download callbacks never move the bar back. Example: with the
     * bar at 0.5, push(0.3) is ignored and push(1.4) sets 1.0.
     */
    fun push(main: Handler, progress: MutableFloatState, value: Float) {
        val clamped = value.coerceIn(0f, 1f)
        val apply = {
            if (clamped > progress.floatValue) progress.floatValue = clamped
        }
        // Callers already on the main thread write at once; callers on IO threads post the write
        // through the main handler, so the state is only written from the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) apply() else main.post { apply() }
    }
}

// Playback timeline reports are sent one at a time on this executor.

private val timelineExecutor: ExecutorService = Executors.newSingleThreadExecutor()

/**
 * Root composable: holds all app state in remember slots and decides what to draw. It shows the
 * boot screen while not ready, the login screen while there is no token, and otherwise the shell
 * with detail, series, episode, player, picker and dialog layers stacked in one Box.
 */
@Composable
private fun App(
    store: SessionStore,
    client: PlexClient,
    pinAuth: PinAuthClient,
    posters: PosterStore,
    updates: AppUpdate,
    onLaunch: (String) -> Unit,
) {
    // Runs once per App instance, before any theme-dependent child composes, to set the global
    // ThemeMode.neon flag from the stored theme; the returned true only gives remember a value to
    // keep.
    remember {
        ThemeMode.neon = store.theme() == "neon"
        true
    }
    var themeVolume by remember { mutableIntStateOf(store.themeVolume()) }
    // A null or blank token means signed out: the boot effect skips loading and App shows
    // LoginScreen instead of the shell.
    var token by remember { mutableStateOf(store.token()) }
    var servers by remember { mutableStateOf(store.servers()) }
    // Index into servers; server below is null when the index is out of range, and every loading
    // effect then returns early.
    var serverIndex by remember { mutableStateOf(store.activeServerIndex()) }
    var settings by remember { mutableStateOf(store.settings()) }
    // Starts with only the home and search entries until sections load and the rail is rebuilt
    // from them.
    var entries by remember { mutableStateOf(railEntries(emptyList())) }
    var sections by remember { mutableStateOf<List<LibrarySection>>(emptyList()) }
    var showLibraries by remember { mutableStateOf(false) }
    // Whole catalog for the search pane, loaded on first visit (null = not loaded yet).
    var catalog by remember { mutableStateOf<List<Metadata>?>(null) }
    // Rail entry id: "home", "search", "settings" or a library section key; the loading effects
    // and the show flags further down all branch on it.
    var selected by remember { mutableStateOf("home") }
    var pane by remember { mutableStateOf(LibraryPane.NEWS) }
    var shelves by remember { mutableStateOf<List<Shelf>>(emptyList()) }
    var items by remember { mutableStateOf<List<Metadata>>(emptyList()) }
    // Folders opened inside a library grid, deepest last.
    var stack by remember { mutableStateOf<List<Metadata>>(emptyList()) }
    var collection by remember { mutableStateOf<Metadata?>(null) }
    // Update dialog text: updateStatus holds the phase label, updateProgress is -1 when no bar is
    // shown or 0..1 during a download, and updateDetail holds the installer's messages.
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
    // Feature, resolution and resume flag of the last play started from the movie detail screen;
    // the player's rebuild callback only rebuilds for this title.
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
    // Signed-out sessions start ready so the login screen shows at once; signed-in ones wait until
    // the boot effect finishes.
    var ready by remember { mutableStateOf(token.isNullOrBlank()) }
    // Kept as the state object, not only as the delegate below, because AppProgress.push needs it
    // to write from other threads through the main handler.
    val progressState = remember { mutableFloatStateOf(if (token.isNullOrBlank()) 1f else 0.04f) }
    var progress by progressState
    // URI of the server whose sections are currently loaded; the server-switch effect compares it
    // to skip a second load right after boot.
    var loadedUri by remember { mutableStateOf<String?>(null) }
    val server = servers.getOrNull(serverIndex)
    val context = LocalContext.current
    // Any update message ends the download view: the bar is hidden, the detail text cleared and
    // the startup offer dialog closed, with the message itself left in updateStatus.
    DisposableEffect(Unit) {
        UpdateBus.listener = { message ->
            updateStatus = message
            updateProgress = -1f
            updateDetail = ""
            startupOffer = null
        }
        // Cleared when App leaves, so no message reaches a gone composition.
        UpdateListenerDisposer()
    }
    // The holder is reassigned on every recomposition, so the callback registered once always runs
    // a lambda that sees current state. Branch order is layer order and only the first match acts
    // per press: player queue, update offer, invites, confirmation, library picker, episode,
    // series, detail, folder stack, collection, non-home rail entry, and finally an exit
    // confirmation.
    val backAction = remember { mutableStateOf<() -> Unit>({}) }
    // Back handler of the running player, registered by PlayerScreen; false = not handled there.
    var playerBack by remember { mutableStateOf<(() -> Boolean)?>(null) }
    // Back closes the topmost layer first.
    backAction.value = {
        val playerExit = playerBack
        when {
            clips != null -> {
                // The player's own back handler wins while a queue plays; without one, or when it
                // declines, Back just drops the queue.
                if (playerExit == null || !playerExit()) clips = null
            }
            // While the download label is shown the offer stays open and the press is still
            // consumed, so Back cannot close the dialog mid-download.
            startupOffer != null -> {
                if (updateStatus != "Téléchargement…") startupOffer = null
            }
            // The invites dialog stays open while an acceptance runs; the press is consumed either
            // way.
            invites != null -> {
                if (!inviteBusy) invites = null
            }
            confirm != null -> confirm = null
            showLibraries -> showLibraries = false
            episode != null -> episode = null
            // Focus goes back to the tile the series was opened from (an episode key when opened
            // from an episode), else to the show; bumping the nonce makes the shell refocus even
            // when the key equals the previous one.
            series != null -> {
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
            // Pops one folder level; the content effect, keyed on stack, then reloads the parent
            // listing.
            stack.isNotEmpty() -> stack = stack.dropLast(1)
            collection != null -> collection = null
            // Leaving a library, search or settings returns to home on the news pane; one more
            // Back at home opens the exit confirmation.
            selected != "home" -> {
                selected = "home"
                pane = LibraryPane.NEWS
            }
            else -> confirm = "exit"
        }
    }
    // Created once and enabled from the start, so it consumes Back presses while App is composed
    // and backAction alone decides what a press does.
    val backCallback = remember {
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                backAction.value()
            }
        }
    }
    // Null when no dispatcher owner is provided; the callback is then not registered.
    val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // Re-registers when the dispatcher changes and removes the callback when App leaves the
    // composition.
    DisposableEffect(dispatcher) {
        dispatcher?.addCallback(backCallback)
        onDispose { backCallback.remove() }
    }
    // Sets the callback enabled again whenever the player queue, detail, series or confirmation
    // state changes.
    DisposableEffect(clips, detail, series, confirm) {
        backCallback.isEnabled = true
        onDispose { }
    }
    // Keep the screen on while a clip is playing.
    val playing = clips != null
    // The dispose step clears the flag whenever playing changes or App leaves, so the screen stays
    // on exactly as long as a queue is open.
    DisposableEffect(playing) {
        val window: Window? = (context as? Activity)?.window
        if (playing && window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
    // Main-thread handler that AppProgress.push uses to post writes coming from IO threads.
    val main = remember { Handler(Looper.getMainLooper()) }
    // Boot: discover and rank the servers, then load the first server's libraries and home rows.
    LaunchedEffect(token) {
        // The token is captured once; when it changes, this effect is cancelled and restarted with
        // the new value.
        val current = token
        // Signed out: nothing to load, so the app is marked ready and LoginScreen shows.
        if (current.isNullOrBlank()) {
            ready = true
            return@LaunchedEffect
        }
        ready = false
        // Written directly rather than through push, which only moves forward, so a new sign-in
        // restarts the bar at 0.04.
        progress = 0.04f

        // Local adapter so stage and loadHome report fractions through the forward-only,
        // main-thread path.
        fun push(value: Float) = AppProgress.push(main, progressState, value)

        try {
            // Server discovery fills 0.04..0.28 of the bar, with bytes received by the client
            // mapped into that span by stage.
            val found = client.stage(0.04f, 0.28f, ::push) {
                val candidates = client.chooseServers(client.resources(current))
                // One thread per candidate, between 1 and 6: ten candidates get 6 threads, and an
                // empty list still gets 1 so the pool can be created.
                val pool = Executors.newFixedThreadPool(candidates.size.coerceIn(1, 6))
                // invokeAll waits for every reach call; reached lines up with candidates by index
                // and holds null where reach returned null or threw.
                val reached = try {
                    pool.invokeAll(candidates.map { endpoint -> Callable { client.reach(endpoint) } })
                        .map { future -> runCatching { future.get() }.getOrNull() }
                } finally {
                    // Shut down in finally so the pool's threads end even when invokeAll is
                    // interrupted by cancellation.
                    pool.shutdown()
                }
                // Keeps the candidate order, swapping in the reached endpoint where one came back.
                // Example: candidates [A, B, C] with only B reachable gives [A, B', C].
                var ordered = candidates.mapIndexed { index, endpoint -> reached[index] ?: endpoint }
                // A reachable server that actually has libraries goes first.
                val withLibraries = reached.filterNotNull().firstOrNull { endpoint ->
                    runCatching { client.sections(endpoint).isNotEmpty() }.getOrDefault(false)
                }
                // The first reachable server that lists at least one section moves to the front
                // and its other entry is dropped by client identifier. Example: [A, B', C] where
                // B' has libraries becomes [B', A, C]. The section probes run one after another on
                // this thread.
                if (withLibraries != null) {
                    ordered = listOf(withLibraries) +
                        ordered.filter { it.clientIdentifier != withLibraries.clientIdentifier }
                }
                ordered
            }
            // Saved with index 0 so the stored active server matches the front of the new order.
            store.saveServers(found, 0)
            servers = found
            serverIndex = 0
            // No server at all: the status explains it and the finally block still marks ready, so
            // the shell shows with that message.
            val endpoint = found.firstOrNull()
            if (endpoint == null) {
                status = "Aucun serveur"
                return@LaunchedEffect
            }
            // Section listing fills 0.28..0.42 of the bar.
            val loaded = client.stage(0.28f, 0.42f, ::push) { client.sections(endpoint) }
            // Hidden libraries are removed before the rail and the home rows are built.
            val visible = visibleSections(store, endpoint, loaded)
            sections = visible
            entries = railEntries(visible)
            // Recorded before home loads, so the server-switch effect, which first runs once
            // ready, finds these sections and does not fetch them again.
            loadedUri = endpoint.uri
            // Home shelves take 0.42..0.98, split evenly between their tasks; push(1f) then
            // completes the bar.
            shelves = client.loadHome(endpoint, visible, 0.42f, 0.98f, ::push)
            items = emptyList()
            selected = "home"
            pane = LibraryPane.NEWS
            // The unfiltered list decides the message, so a server whose libraries are all hidden
            // is still reported as having libraries.
            status = if (loaded.isEmpty()) "Aucune bibliothèque disponible sur " + endpoint.name else "Accueil"
            push(1f)
        } catch (e: Exception) {
            // Any failure, discovery included, shows its message; state written before the throw
            // stays as it is.
            status = e.message ?: "Serveur inaccessible"
        } finally {
            // Clears the byte hook in case a stage was cut short, forces the bar full and leaves
            // the boot screen whatever happened.
            client.onBytes = null
            progress = 1f
            ready = true
        }
    }
    // One update check per session, once booted and signed in.
    LaunchedEffect(ready, token) {
        // startupChecked limits this to one check per App instance; the check runs on a plain
        // thread and any failure yields no offer, so nothing is shown.
        if (ready && !startupChecked && !token.isNullOrBlank()) {
            startupChecked = true
            Thread {
                val offer = runCatching { updates.latest(CURRENT_VERSION) }.getOrNull()
                if (offer != null) {
                    runOnUi { startupOffer = offer }
                }
            }.start()
        }
    }
    // The boot screen replaces everything else until the boot effect finishes.
    if (!ready) {
        BootScreen(progress, CURRENT_VERSION)
        return
    }
    // On sign-in the token is saved, the bar reset and ready set false before token changes, so
    // the next frame shows the boot screen while the boot effect restarts with the new token.
    if (token.isNullOrBlank()) {
        LoginScreen(pinAuth) { received ->
            store.saveToken(received)
            progress = 0.04f
            ready = false
            token = received
        }
        return
    }
    // Server switch: reload the libraries unless they are already loaded for this server.
    LaunchedEffect(server?.uri) {
        // Runs on each server change, including the first composition after boot.
        val endpoint = server ?: return@LaunchedEffect
        // Skipped when these sections were just loaded for this URI; home shelves are left to the
        // content effect.
        if (loadedUri == endpoint.uri && sections.isNotEmpty()) return@LaunchedEffect
        // Sections are fetched on IO; success rebuilds the rail and returns to home news, failure
        // empties rail, shelves and grid and reports the server unreachable. Both record the URI.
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
    // Any server or section change drops the search catalog so it is rebuilt for the new set of
    // libraries.
    LaunchedEffect(server?.uri, sections) {
        catalog = null
    }
    // catalog == null is a key so the reset above re-runs this effect; loading happens only while
    // search is selected and nothing is cached.
    LaunchedEffect(selected, server?.uri, sections, catalog == null) {
        val endpoint = server ?: return@LaunchedEffect
        if (selected != "search" || catalog != null) return@LaunchedEffect
        // Lists every visible section one after another; a failing section adds nothing.
        catalog = withContext(Dispatchers.IO) { loadMovieAndShowItems(sections, client, endpoint) }
    }
    var collectionArt by remember { mutableStateOf<Bitmap?>(null) }
    // items is a key because the fallback below borrows art from the grid, which usually arrives
    // after the collection opens.
    LaunchedEffect(collection?.ratingKey, items) {
        val current = collection
        val endpoint = server
        if (current == null || endpoint == null) {
            collectionArt = null
            return@LaunchedEffect
        }
        // Sources in order: the collection's own art, then a fresh metadata fetch on IO, then the
        // first movie or show in the grid that has art; with none of them no image request is
        // made.
        var art = current.art
        if (art.isBlank()) {
            art = withContext(Dispatchers.IO) { loadCurrentArt(client, endpoint, current) } ?: ""
        }
        // Without own art, borrow the backdrop of the first movie or show in the collection.
        if (art.isBlank()) {
            art = items.firstOrNull { (it.type == "movie" || it.type == "show") && !it.art.isBlank() }?.art ?: ""
        }
        if (art.isBlank()) return@LaunchedEffect
        // Cached under "art-" plus the rating key, requested at 1280x720; the callback drops the
        // bitmap if a different collection has opened in the meantime.
        posters.load("art-" + current.ratingKey, art, client.wideSources(endpoint, art, 1280, 720)) { bitmap ->
            if (collection?.ratingKey == current.ratingKey) {
                collectionArt = bitmap
            }
        }
    }
    // Inside a folder or a collection neither the news shelves nor the library pane are shown; the
    // grid is.
    val inFolder = stack.isNotEmpty() || collection != null
    // News shelves show on home, or on a library's news pane, outside settings, search and
    // folders.
    val showNews = selected != "settings" && selected != "search" && !inFolder &&
        (selected == "home" || pane == LibraryPane.NEWS)
    val showLibrary = selected != "home" && selected != "settings" && selected != "search" && !inFolder
    // Main content loader: any change of rail entry, pane, folder, collection, server or sections
    // reloads. Settings and search draw their own panes and load nothing here.
    LaunchedEffect(selected, pane, stack, collection?.ratingKey, server?.uri, sections) {
        val endpoint = server ?: return@LaunchedEffect
        if (selected == "settings" || selected == "search") return@LaunchedEffect
        // The loading text appears only when nothing is on screen, so a refresh keeps the current
        // content and status until results arrive.
        if (shelves.isEmpty() && items.isEmpty()) {
            status = "Chargement…"
        }
        val top = stack.lastOrNull()
        val open = collection
        // loadLibraryContent runs on IO with the deepest folder, the open collection, the
        // selection, the pane and the rail entries, and returns either Loaded rows or a Loaded
        // grid.
        runCatching {
            withContext(Dispatchers.IO) { loadLibraryContent(client, endpoint, top, open, selected, sections, pane, entries) }
        }
            .onSuccess { loaded ->
                when (loaded) {
                    is Loaded.Rows -> {
                        // Rows replace the grid; the status tells an empty home, a normal home and
                        // a library's news pane apart.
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
                        // A grid replaces the shelves and its title becomes the status line.
                        items = loaded.items
                        shelves = emptyList()
                        status = loaded.title
                        val fullSection = loaded.fullSection
                        // Only a grid that carries fullSection passes the poster store that
                        // section key with the set of every rating key in the grid.
                        if (fullSection != null) {
                            posters.syncSection(fullSection, loaded.items.map { it.ratingKey }.toSet())
                        }
                    }
                }
            }
            // A run cancelled by a newer one (its keys changed) leaves the status to that one.
            .onFailure { if (it !is CancellationException) status = it.message ?: "Liste indisponible" }
    }
    // Thumbnails for every shelf item and grid item are queued each time content or server
    // changes; each entry is rating key, thumb path and its source list.
    LaunchedEffect(shelves, items, server?.uri) {
        val endpoint = server ?: return@LaunchedEffect
        posters.prefetch(
            (shelves.flatMap { it.items } + items).map { item ->
                Triple(item.ratingKey, item.thumb, client.thumbSources(endpoint, item.thumb))
            },
        )
    }
    // Identifies the current listing for the shell. Example: section "3" on the NEWS pane with
    // folders 101 and 205 open and no collection gives "3|NEWS|101,205|".
    val shelfKey = selected + "|" + pane.name + "|" + stack.joinToString(",") { it.ratingKey } + "|" +
        (collection?.ratingKey ?: "")
    // Closing a detail remembers its rating key and bumps the nonce so the shell refocuses the
    // tile that opened it.
    val closeDetail: () -> Unit = {
        val ratingKey = detail?.ratingKey
        if (ratingKey != null) {
            returnFocus = ratingKey
            focusNonce += 1
        }
        detail = null
    }
    // Unlike the series branch of Back, this also clears an open episode.
    val closeSeries: () -> Unit = {
        returnFocus = seriesFocus ?: series?.ratingKey
        focusNonce += 1
        series = null
        seriesFocus = null
        season = null
        episode = null
    }
    // A built queue opens the player; an empty one says so instead, as does a failure.
    val showQueue: (Result<List<ClipPlay>>) -> Unit = { built ->
        built.onSuccess { if (it.isEmpty()) playMessage = "Aucun fichier lisible" else clips = it }
            .onFailure { playMessage = it.message ?: "Lecture impossible" }
    }
    // Builds an episode queue on a plain thread and shows it on the main thread through showQueue;
    // nothing happens without a server. The stored series choice is read here and written back
    // through the callback.
    val playEpisode: (String, Metadata, EpisodeChoice?, Boolean) -> Unit = { showKey, full, choice, resume ->

        if (server != null) {
            playMessage = ""
            Thread {
                val built = runCatching {
                    buildEpisodeQueue(
                        client, server, showKey, full, settings, store.clientId(), choice, store.seriesChoice(showKey),
                        { store.saveSeriesChoice(showKey, it) }, resume,
                    )
                }
                runOnUi { showQueue(built) }
            }.start()
        }
    }
    Box(Modifier.fillMaxSize()) {
        // Item count shown for a show library's grid on the library pane; -1 means no count is
        // shown.
        val seriesCount = if (pane == LibraryPane.LIBRARY && items.isNotEmpty() &&
            entries.firstOrNull { it.id == selected }?.type == "show"
        ) {
            items.size
        } else {
            -1
        }
        // The boolean after shelfKey is true while any layer covers the shell: detail, series,
        // player, confirmation, library picker, update offer or invites.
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
                // Choosing a rail entry leaves any folder and collection and starts on the news
                // pane.
                stack = emptyList()
                collection = null
                pane = LibraryPane.NEWS
            },
            { item: Metadata ->
                when (item.type) {
                    "collection" -> collection = item
                    "show" -> {
                        // Shows open the series screen with no season chosen, and focus returns to
                        // this tile when it closes.
                        seriesFocus = item.ratingKey
                        season = null
                        series = item
                    }
                    else -> detail = item
                }
            },
            { next: LibraryPane ->
                pane = next
                // Switching panes leaves folders and collections.
                collection = null
                stack = emptyList()
            },
            {
                // In-shell Back: pops a folder first, then closes a collection; false tells the
                // shell nothing was consumed.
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
                    // The removal runs on a plain thread; only on success is the item filtered out
                    // of every shelf on the main thread, and a failure changes nothing on screen.
                    Thread {
                        val done = runCatching { client.removeFromContinueWatching(server, item) }.isSuccess
                        if (done) {
                            runOnUi {
                                shelves = shelves.map { shelf ->
                                    shelf.copy(items = shelf.items.filter { it.ratingKey != item.ratingKey })
                                }
                            }
                        }
                    }.start()
                }
            },
            {
                // Settings controls write straight into App state; choosing a server resets the
                // index, folder stack and selection, which fires the server-switch and content
                // effects.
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
                // Search gets the catalog, which is null until loaded; a picked show opens the
                // series screen and anything else the detail screen.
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
        // The detail screen is hidden while a queue plays and comes back when the player closes.
        if (open != null && server != null && clips == null) {
            // Play from here records lastPlay, the only source the player's rebuild callback
            // accepts.
            MovieDetailScreen(
                open,
                client,
                server,
                settings,
                { full: Metadata, resolution: String, audio: String, subtitles: String, resume: Boolean ->
                    lastPlay = Triple(full, resolution, resume)
                    // The message is cleared before the build thread starts; showQueue sets it
                    // again on an empty or failed build.
                    playMessage = ""
                    Thread {
                        val built = runCatching {
                            buildQueue(client, server, full, settings, store.clientId(), resolution, audio, subtitles, resume)
                        }
                        runOnUi { showQueue(built) }
                    }.start()
                },
                { full: Metadata ->
                    Thread {
                        // Trailer failures and empty lists leave the detail screen as it is, with
                        // no message.
                        val built = runCatching { trailerQueue(client, server, full, settings, store.clientId()) }.getOrNull()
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
        // The series screen is hidden while an episode detail or a queue is open. Its next-episode
        // action resumes only when the saved offset is at least 30 s.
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
            // The show key comes from the episode's grandparent, else the open series, else empty;
            // the theme follows the same fallback.
            val showKey = openEpisode.grandparentRatingKey.ifBlank { show?.ratingKey ?: "" }
            val theme = openEpisode.grandparentTheme.ifBlank { show?.theme ?: "" }
            // Episode detail: play builds an episode queue with the picked resolution, audio and
            // subtitle, while the trailer action does nothing.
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
            // A queue whose first URL differs starts a fresh keyed block, so throttle state and
            // session id are new; a rebuild with the same first URL keeps them.
            key(queue.firstOrNull()?.url) {
                // Throttle state for this queue's timeline reports; reportTimeline locks on it.
                val report = remember { ReportState() }
                // A random id per queue, passed to reportTimeline as the client id of its timeline
                // calls.
                val session = remember { UUID.randomUUID().toString() }
                // Compatibility mode is on globally or for this feature's title.
                val compat = settings.compat ||
                    settings.compatTitles.contains(queue.firstOrNull { it.kind == ClipKind.FEATURE }?.ratingKey)
                // Callbacks in order: timeline report, close, Back registration, learn
                // compatibility, audio write, subtitle switch, transcode restart and full rebuild;
                // the last three suspend and switch to IO.
                PlayerScreen(
                    queue,
                    settings.aspect,
                    settings.engine,
                    settings.player,
                    { ratingKey: String, state: String, time: Long, duration: Long ->
                        if (server != null) {
                            // reportTimeline itself runs on the single-thread executor and queues
                            // its network call there again, so reports leave in the order the
                            // player produced them.
                            timelineExecutor.execute {
                                reportTimeline(server, report, session, client, ratingKey, state, time, duration)
                            }
                        }
                    },
                    { clips = null },
                    { back: (() -> Boolean)? -> playerBack = back },
                    compat,
                    {
                        // The feature clip is looked up in the queue as it is at call time.
                        val feature = clips?.firstOrNull { it.kind == ClipKind.FEATURE }
                        if (server != null && feature != null) {
                            // The title is learned, then the updated settings replace the current
                            // ones.
                            store.learnCompat(feature.ratingKey)
                            settings = store.settings()
                        }
                    },
                    settings.mpvMode,
                    settings.formatFix,
                    { clip: ClipPlay ->
                        // The player hands on the clip with the audio stream it switched to.
                        if (server != null) {
                            // Stores the stream the player switched to as the server's audio for
                            // the part; failures are ignored.
                            Thread { runCatching { client.setAudioStream(server, clip.partId, clip.audioStart) } }.start()
                        }
                    },
                    { clip: ClipPlay, subtitleId: Int ->
                        if (server != null) {
                            // Runs on IO and resumes the player's coroutine when done.
                            withContext(Dispatchers.IO) { selectSubtitle(client, server, clip, subtitleId) }
                        }
                    },
                    { clip: ClipPlay, audioId: Int, oldUrl: String ->
                        if (server != null) {
                            withContext(Dispatchers.IO) { restartTranscode(client, server, clip, audioId, oldUrl) }
                        }
                    },
                    { clip: ClipPlay, audioId: Int, subtitleId: Int, offset: Long, oldUrl: String ->
                        val endpoint = server
                        // Snapshots of server and lastPlay decide the rebuild; returning false
                        // tells the player to handle the switch by itself.
                        val last = lastPlay
                        // Rebuild the queue only for the title that was started from the detail screen.
                        if (endpoint == null || last == null || last.first.ratingKey != clip.ratingKey ||
                            clip.partId <= 0L
                        ) {
                            false
                        } else {
                            // rebuildClips receives a new state holder filled with the current
                            // settings, separate from App's settings state.
                            val built = withContext(Dispatchers.IO) {
                                rebuildClips(audioId, last, subtitleId, offset, client, endpoint, clip, store, oldUrl, mutableStateOf(settings))
                            }
                            // Only a non-empty rebuild replaces the queue; a different first URL
                            // restarts the keyed player block.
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
        // The picker reads sections and hidden sets per server; saving for the shown server
        // reloads its sections on a thread and returns to home.
        if (showLibraries) {
            LibraryPicker(
                servers,
                serverIndex,
                { target: ServerEndpoint -> runCatching { client.sections(target) }.getOrNull() },
                { target: ServerEndpoint -> store.hiddenLibraries(target.clientIdentifier) },
                { target: ServerEndpoint, hidden: Set<String> ->
                    store.saveHiddenLibraries(target.clientIdentifier, hidden)
                    // Other servers only get their hidden set stored; their sections load when
                    // switched to.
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
        // The clock is hidden while a queue plays.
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
                    // Ignored while busy; accepts every pending invite, then refetches the server
                    // list and stores it with the current index.
                    val current = token
                    if (current != null && !inviteBusy) {
                        inviteBusy = true
                        Thread {
                            // forEach inside runCatching stops at the first invite that fails; the
                            // server refetch still runs afterwards.
                            runCatching { pending.forEach { client.acceptInvite(current, it) } }
                            val found = runCatching { client.chooseServers(client.resources(current)) }.getOrNull()
                            runOnUi {
                                inviteBusy = false
                                // The dialog closes whatever happened; the server list only
                                // changes when the refetch succeeded.
                                invites = null
                                if (found != null) {
                                    store.saveServers(found, serverIndex)
                                    servers = found
                                }
                            }
                        }.start()
                    }
                },
                {
                    // Closing without accepting sends nothing to the server; the notice says the
                    // invites were left pending.
                    invites = null
                    inviteNotice = "Invitations laissées en attente"
                },
            )
        }
        val offer = startupOffer
        // Startup update dialog, hidden during playback; the third argument flags a running
        // download.
        if (offer != null && clips == null) {
            UpdateDialog(
                CURRENT_VERSION,
                offer.version,
                updateStatus == "Téléchargement…",
                updateProgress,
                updateDetail,
                {
                    // The download label doubles as the busy marker that Back and the dialog
                    // check, and KeepOpen is set for the download's duration.
                    updateStatus = "Téléchargement…"
                    updateProgress = 0f
                    KeepOpen.on = true
                    Thread {
                        // The whole job returns its message and never throws.
                        val result = updates.fetchAndInstall(
                            context,
                            offer,
                            { text -> runOnUi { updateDetail = text } },
                            { fraction -> runOnUi { updateProgress = fraction } },
                        )
                        // The dialog leaves "Téléchargement…" with the result shown, so its buttons
                        // and Back work again.
                        runOnUi {
                            updateProgress = -1f
                            updateDetail = result
                            updateStatus = ""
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
                    // Clears the stored session, then empties servers and the token; the boot
                    // effect sees no token and the login screen shows.
                    store.clearSession()

                    confirm = null
                    servers = emptyList()
                    token = null
                },
                { confirm = null },
            )
            "exit" -> ConfirmDialog(
                "Quitter Soldefen ?",
                {
                    // Exit clears the dialog and finishes the activity when the context is one.
                    confirm = null
                    (context as? Activity)?.finish()
                },
                { confirm = null },
            )
        }
    }
}

/** Search screen: shows open their detail, other titles go through openMovie. */
@Composable
private fun searchScreenContent(
  endpoint: ServerEndpoint?,
  client: PlexClient,
  posterStore: PosterStore,
  sessionStore: SessionStore,
  searchResults: MutableState<List<Metadata>>,
  showKey: MutableState<String>,
  selectedMetadata: MutableState<Metadata?>,
  series: MutableState<Metadata?>,
  routeKey: MutableState<String>,
  librarySections: MutableState<List<LibrarySection>>,
  detail: MutableState<Metadata?>,
  playbackSettings: MutableState<PlaybackSettings>,
  statusText: MutableState<String>,
  clipPlays: MutableState<List<ClipPlay>?>,
) {
  // Reading through the delegate makes the search screen recompose when the results change.
  val results by searchResults
  // Remembered per endpoint and client; with no endpoint it yields an empty source list.
  val thumbCandidates =
    remember(endpoint, client) {
      { item: Metadata ->
        endpoint?.let { client.thumbSources(it, item.thumb) }.orEmpty()
      }
    }
  // Routes a pick to onSearchItemPicked with the state holders, which it reads and writes when
  // invoked.
  val onItemPicked =
    remember(endpoint, client, sessionStore) {
      { item: Metadata ->
        onSearchItemPicked(showKey, selectedMetadata, series, endpoint, routeKey, librarySections, detail, client, sessionStore, playbackSettings, statusText, clipPlays, item)
      }
    }
  SearchScreen(results, thumbCandidates, posterStore, onItemPicked)
}

/** Builds the play queue for a title off the UI thread, then publishes it on the UI thread. */
private fun enqueueSearchResult(
  client: PlexClient,
  endpoint: ServerEndpoint,
  item: Metadata,
  sessionStore: SessionStore,
  settings: MutableState<PlaybackSettings>,
  queue: MutableState<List<ClipPlay>?>,
) {
  // Called from a background thread; only the publish step moves to the main thread.
  val plays = buildQueue(client, endpoint, item, settings.value, sessionStore.clientId())
  runOnUi { queue.value = plays }
}

/**
 * Marks a title as unwatched on the server; on success it is dropped from the
 * progress-based shelves, otherwise an error message is shown.
 */
private fun markUnwatched(
  scope: BoxScope,
  client: PlexClient,
  endpoint: ServerEndpoint,
  item: Metadata,
  shelves: MutableState<List<Shelf>>,
  errorMessage: MutableState<String>,
) {
  // Blocking call; runCatching turns any failure into the error branch.
  val succeeded = runCatching { client.setWatched(endpoint, item.ratingKey, false) }.isSuccess
  runOnUi {
    if (succeeded) {
      // Only the three progress-based shelves drop the item; other shelves keep it.
      shelves.value =
        shelves.value.map { shelf ->
          if (shelf.title == "Continuer à regarder" || shelf.title == "Regarder à nouveau" || shelf.title == "Les plus regardés") {
            shelf.copy(items = shelf.items.filter { it.ratingKey != item.ratingKey })
          } else {
            shelf
          }
        }
    } else {
      errorMessage.value = "Le serveur n'a pas pu mettre à jour ce titre"
    }
  }
}

@Composable
private fun settingsScreenContent(
  screen: MutableState<String>,
  settings: MutableState<PlaybackSettings>,
  endpoints: MutableState<List<ServerEndpoint>>,
  selectedEndpointIndex: MutableState<Int>,
  searchResults: MutableState<List<Metadata>>,
  scope: BoxScope,
  inviteStatus: MutableState<String>,
  client: PlexClient,
  sessionStore: SessionStore,
  androidContext: Context,
  appUpdate: AppUpdate,
  downloadProgress: MutableFloatState,
  installStatus: MutableState<String>,
  updateOffer: MutableState<UpdateOffer?>,
  updateStatus: MutableState<String>,
  onLocaleChanged: (String) -> Unit,
  themeVolume: MutableIntState,
  token: MutableState<String>,
  invites: MutableState<List<PlexInvite>>,
  invitesBusy: MutableState<Boolean>,
  pendingAction: MutableState<String>,
  showLibraries: MutableState<Boolean>,
) {
  val currentScreen by screen
  // Nothing renders unless the settings route is current.
  if (currentScreen == "settings") {
    val currentSettings =
      settings.value
    val currentEndpoints =
      endpoints.value
    val selected by selectedEndpointIndex
    val invite by inviteStatus
    val status by updateStatus
    val progress by downloadProgress
    val install by installStatus
    val offer by updateOffer
    val themeChoice = if (ThemeMode.neon) "neon" else "classic"
    val themeLevel by themeVolume
    // Saves, re-reads so the state holds exactly what the store kept, and reapplies the UI
    // language.
    val onSettingsSaved =
      remember(sessionStore, onLocaleChanged) {
        { updated: PlaybackSettings ->
          sessionStore.saveSettings(updated)
          settings.value = sessionStore.settings()
          onLocaleChanged(updated.uiLanguage)
        }
      }
    // Writes the new index to the store with the current list and clears search results.
    val onServerChanged =
      remember(sessionStore) {
        { newIndex: Int ->
          selectedEndpointIndex.value = newIndex
          sessionStore.saveServers(endpoints.value, newIndex)
          searchResults.value = emptyList()
        }
      }
    val onSignOut =
      remember {
        {
          pendingAction.value = "signout"
        }
      }
    val onLibraries =
      remember {
        {
          showLibraries.value = true
        }
      }
    // The status shows checking and any previous offer is dropped before the thread runs; any
    // Throwable becomes no offer, which is shown as already up to date with the current version.
    val runAppUpdate: () -> Unit =
      remember(scope, appUpdate) {
        {
          updateStatus.value = "Vérification…"
          updateOffer.value = null
          thread {
            val offer0 =
              try {
                appUpdate.latest(CURRENT_VERSION)
              } catch (cause: Throwable) {
                null
              }
            runOnUi {
              updateOffer.value = offer0
              updateStatus.value = if (offer0 == null) "Déjà à jour ($CURRENT_VERSION)" else "Version ${offer0.version} proposée"
            }
          }
        }
      }
    // Acts only while an offer is held; it marks downloading, zeroes the bar and sets KeepOpen
    // before the thread starts.
    val confirmAppUpdate: () -> Unit =
      remember(appUpdate, androidContext) {
        {
          updateOffer.value?.let { offer ->
            updateStatus.value = "Téléchargement…"
            downloadProgress.value = 0f
            KeepOpen.on = true
            thread {
              val result =
                appUpdate.fetchAndInstall(
                  androidContext,
                  offer,
                  { text -> runOnUi { installStatus.value = text } },
                  { fraction -> runOnUi { downloadProgress.value = fraction } },
                )
              // The result is applied on the main thread; null is shown as a prompt to confirm
              // installation on screen.
              runOnUi { onUpdateInstalled(result, downloadProgress, installStatus, updateStatus) }
            }
          }
        }
      }
    // Cancel clears the offer and shows a cancelled status.
    val cancelAppUpdate =
      remember {
        {
          updateOffer.value = null
          updateStatus.value = "Mise à jour annulée"
        }
      }
    // The theme is saved and the global flag flipped at once.
    val onThemeChoice =
      remember(sessionStore) {
        { choice: String ->
          sessionStore.saveTheme(choice)
          ThemeMode.neon = choice == "neon"
        }
      }
    // The volume is saved and mirrored into the state the settings screen reads.
    val onThemeVolume =
      remember(sessionStore) {
        { volume: Int ->
          sessionStore.saveThemeVolume(volume)
          themeVolume.value = volume
        }
      }
    val onSearchInvites =
      remember(scope, client) {
        {
          val current = token.value
          // Skipped when the token is null or blank, or while a search is marked busy.
          if (current != null && current.isNotBlank() && !invitesBusy.value) {
            // The searching status is shown before the thread starts.
            inviteStatus.value = "Recherche des invitations…"
            thread { searchInvites(scope, client, current, inviteStatus, invites) }
          }
        }
      }
    SettingsScreen(currentSettings, currentEndpoints, selected, onSettingsSaved, onServerChanged, onSignOut, onLibraries, onCheckUpdate = runAppUpdate,
      versionName = CURRENT_VERSION,
      updateStatus = status,
      progress = progress,
      updateDetail = install,
      offer = offer,
      onInstall = confirmAppUpdate,
      onCancelUpdate = cancelAppUpdate, theme = themeChoice, onTheme = onThemeChoice, volume = themeLevel, onVolume = onThemeVolume, checkStatus = invite, onCheckInvites = onSearchInvites
    )
  }
}

/**
 * Shows go to the series screen with the show key as focus and no season; everything else goes
 * through openMovie, which may play directly.
 */
private fun onSearchItemPicked(showKey: MutableState<String>, selectedMetadata: MutableState<Metadata?>, series: MutableState<Metadata?>, endpoint: ServerEndpoint?, routeKey: MutableState<String>, librarySections: MutableState<List<LibrarySection>>, detail: MutableState<Metadata?>, client: PlexClient, sessionStore: SessionStore, playbackSettings: MutableState<PlaybackSettings>, statusText: MutableState<String>, clipPlays: MutableState<List<ClipPlay>?>, item: Metadata) {

  if (item.type == "show") {
    showKey.value = item.ratingKey
    selectedMetadata.value = null
    series.value = item
  } else {
    openMovie(endpoint, routeKey, librarySections, detail, client, sessionStore, playbackSettings, statusText, clipPlays, item)
  }
}

/**
 * Blocking fetch: null means the request failed, an empty list means none are pending, and only a
 * non-empty list opens the invites dialog.
 */
private fun searchInvites(scope: BoxScope, client: PlexClient, token: String, inviteStatus: MutableState<String>, invites: MutableState<List<PlexInvite>>) {
  val found = runCatching { client.invites(token) }.getOrNull()
  runOnUi {
    when {
      found == null -> inviteStatus.value = "Vérification impossible, réessayez"
      found.isEmpty() -> inviteStatus.value = "Aucune invitation en attente"
      else -> {
        inviteStatus.value = "${found.size} invitation(s) en attente"
        invites.value = found
      }
    }
  }
}


/** Fin de l'installation d'une mise à jour : retire la progression et affiche le résultat. */
private fun onUpdateInstalled(
    result: String?,
    progress: MutableFloatState,
    message: MutableState<String>,
    status: MutableState<String>
) {
    // -1 hides the bar; a null result means the installer is waiting for on-screen confirmation.
    progress.floatValue = -1f
    message.value = ""
    status.value = result ?: "Confirmez l'installation à l'écran"
}

/** Lance la lecture d'un média : la file est construite en arrière-plan. */
private fun onPlay(
    error: MutableState<String>,
    pending: MutableState<Triple<Metadata, String, Boolean>?>,
    scope: BoxScope,
    client: PlexClient,
    endpoint: ServerEndpoint,
    store: SessionStore,
    settings: MutableState<PlaybackSettings>,
    clips: MutableState<List<ClipPlay>?>,
    full: Metadata,
    resolution: String,
    audio: String,
    subtitles: String,
    resume: Boolean
) {
    // Clears the message and records the pending triple on the caller's thread before the build
    // starts.
    error.value = ""
    pending.value = Triple(full, resolution, resume)
    Thread {
        loadQueue(scope, client, endpoint, full, store, resolution, audio, subtitles, resume, settings, error, clips)
    }.start()
}

/**
 * Blocking; publishes the queue, an empty-queue message or the failure message on the main thread.
 */
private fun loadQueue(
    scope: BoxScope,
    client: PlexClient,
    endpoint: ServerEndpoint,
    metadata: Metadata,
    store: SessionStore,
    resolution: String,
    audio: String,
    subtitles: String,
    resume: Boolean,
    settings: MutableState<PlaybackSettings>,
    error: MutableState<String>,
    clips: MutableState<List<ClipPlay>?>
) {
    runCatching {
        buildQueue(client, endpoint, metadata, settings.value, store.clientId(), resolution, audio, subtitles, resume)
    }.onSuccess { queue ->
        runOnUi {
            if (queue.isEmpty()) {
                error.value = "Aucun fichier lisible"
            } else {
                clips.value = queue
            }
        }
    }.onFailure { e ->
        runOnUi { error.value = e.message ?: "Lecture impossible" }
    }
}

/** File d'attente réduite aux bandes-annonces d'un film, lancées depuis sa page. */
private fun loadTrailers(
    client: PlexClient,
    endpoint: ServerEndpoint,
    metadata: Metadata,
    store: SessionStore,
    settings: MutableState<PlaybackSettings>,
    clips: MutableState<List<ClipPlay>?>
) {
    // Blocking; an empty list leaves the current queue untouched and shows nothing, and fetch
    // exceptions reach the caller.
    val queue = trailerQueue(client, endpoint, metadata, settings.value, store.clientId())
    runOnUi {
        if (queue.isNotEmpty()) {
            clips.value = queue
        }
    }
}

/**
 * Blocking write of the part's frStreamId as the server's audio stream; failures are ignored.
 */
private fun selectFrenchAudio(scope: BoxScope, client: PlexClient, endpoint: ServerEndpoint, play: ClipPlay) {
    runCatching { client.setAudioStream(endpoint, play.partId, play.frStreamId) }
}

/**
 * Learns a title for compatibility mode and rebuilds its queue, only in auto mode, only when
 * compatibility is not on globally, and only when the title is not yet learned.
 */
private fun learnCompat(
    endpoint: ServerEndpoint?,
    store: SessionStore,
    clips: MutableState<List<ClipPlay>?>,
    settings: MutableState<PlaybackSettings>,
    scope: BoxScope,
    client: PlexClient
) {
    val feature = clips.value?.firstOrNull { it.kind == ClipKind.FEATURE }
    val ratingKey = feature?.ratingKey
    // Resumes when the feature clip started past zero.
    val resume = (feature?.startMs ?: 0L) > 0L
    // Mode compatibilité automatique : mémorise le titre et reconstruit sa file avec les réglages mis à jour.
    if (endpoint != null && ratingKey != null && !settings.value.compat &&
        settings.value.compatMode == "auto" && ratingKey !in settings.value.compatTitles
    ) {
        // The title is stored first and settings re-read, so every later queue sees it.
        store.learnCompat(ratingKey)
        settings.value = store.settings()
        // The rebuild uses a copy with trailerCount 0; the stored settings keep their trailer
        // count.
        val compatSettings = settings.value.copy(trailerCount = 0)
        Thread { rebuildQueue(scope, client, endpoint, ratingKey, compatSettings, store, resume, clips) }.start()
    }
}

/**
 * Refetches the title and builds with bonus off, so no pre-roll; a failure or an empty result
 * leaves the current queue playing.
 */
private fun rebuildQueue(
    scope: BoxScope,
    client: PlexClient,
    endpoint: ServerEndpoint,
    ratingKey: String,
    settings: PlaybackSettings,
    store: SessionStore,
    resume: Boolean,
    clips: MutableState<List<ClipPlay>?>
) {
    val queue = runCatching {
        client.metadata(endpoint, ratingKey)?.let {
            buildQueue(client, endpoint, it, settings, store.clientId(), resume = resume, bonus = false)
        }
    }.getOrNull().orEmpty()
    runOnUi {
        if (queue.isNotEmpty()) {
            clips.value = queue
        }
    }
}

private fun saveHiddenLibraries(
    store: SessionStore,
    endpoint: ServerEndpoint?,
    scope: BoxScope,
    client: PlexClient,
    sections: MutableState<List<LibrarySection>>,
    rail: MutableState<List<RailEntry>>,
    selection: MutableState<String>,
    target: ServerEndpoint,
    hidden: Set<String>
) {
    // Stores the hidden set for the target server.
    store.saveHiddenLibraries(target.clientIdentifier, hidden)
    // Seul le serveur affiché doit recharger ses bibliothèques.
    if (target.clientIdentifier == endpoint?.clientIdentifier) {
        Thread { reloadSections(scope, client, target, store, sections, rail, selection) }.start()
    }
}

private fun reloadSections(
    scope: BoxScope,
    client: PlexClient,
    endpoint: ServerEndpoint,
    store: SessionStore,
    sections: MutableState<List<LibrarySection>>,
    rail: MutableState<List<RailEntry>>,
    selection: MutableState<String>
) {
    // Blocking fetch; on failure nothing changes. Example: hiding the selected section removes its
    // rail entry, and the selection then returns to home.
    val all = runCatching { client.sections(endpoint) }.getOrNull()
    runOnUi {
        if (all != null) {
            val shown = visibleSections(store, endpoint, all)
            sections.value = shown
            rail.value = railEntries(shown)
            // L'entrée sélectionnée a disparu du rail : retour à l'accueil.
            if (rail.value.none { it.id == selection.value }) {
                selection.value = "home"
            }
        }
    }
}

private fun onAcceptInvites(
    invites: List<PlexInvite>,
    tokenState: MutableState<String?>,
    busy: MutableState<Boolean>,
    servers: MutableState<List<ServerEndpoint>>,
    index: MutableState<Int>,
    scope: BoxScope,
    client: PlexClient,
    store: SessionStore,
    invitesState: MutableState<List<PlexInvite>?>,
    notice: MutableState<String>,
    items: MutableState<List<Metadata>>,
    selection: MutableState<String>,
    flag: MutableState<Boolean>
) {
    // Token, busy flag, known server ids and current server id are taken before the thread starts.
    val token = tokenState.value
    if (token.isNullOrBlank() || busy.value) return
    busy.value = true
    // Known ids let the task detect a server that appears after accepting.
    val known = servers.value.map { it.clientIdentifier }.toSet()
    val currentServerId = servers.value.getOrNull(index.value)?.clientIdentifier
    // Any server-share invite makes the task poll for the new server.
    val server = invites.any { it.server }
    Thread(
        AcceptInvitesTask(
            scope, invites, client, token, server, known, store,
            { busy.value = it },
            { invitesState.value = it },
            { notice.value = it },
            currentServerId,
            { servers.value = it },
            { items.value = it },
            { index.value = it },
            { selection.value = it },
            { flag.value = it }
        )
    ).start()
}

private class AcceptInvitesTask(
    private val scope: BoxScope,
    private val invites: List<PlexInvite>,
    private val client: PlexClient,
    private val token: String,
    private val server: Boolean,
    private val known: Set<String?>,
    private val store: SessionStore,
    private val setBusy: (Boolean) -> Unit,
    private val setInvites: (List<PlexInvite>?) -> Unit,
    private val setNotice: (String) -> Unit,
    private val currentServerId: String?,
    private val setServers: (List<ServerEndpoint>) -> Unit,
    private val setItems: (List<Metadata>) -> Unit,
    private val setIndex: (Int) -> Unit,
    private val setSelection: (String) -> Unit,
    private val setFlag: (Boolean) -> Unit
) : Runnable {
    override fun run() {
        // Acceptance and polling share one runCatching, so a failed accept skips polling and is
        // reported as a failure.
        val result = runCatching {
            invites.forEach { client.acceptInvite(token, it) }
            // Pour un partage serveur, on réinterroge jusqu'à six fois, en s'arrêtant
            // dès qu'un nouveau serveur est visible.
            var servers = emptyList<ServerEndpoint>()
            // Up to six lookups; each one that finds no new server is followed by a 2.5 s sleep,
            // so up to 15 s of waiting. Friend-only batches stop after the first lookup.
            for (attempt in 0 until 6) {
                // Each endpoint is reached in turn, keeping the raw endpoint when it is
                // unreachable.
                servers = client.chooseServers(client.resources(token)).map { client.reach(it) ?: it }
                if (!server || servers.any { it.clientIdentifier !in known }) break
                Thread.sleep(2_500)
            }
            servers
        }
        runOnUi { onInvitesAccepted(result, known, currentServerId, server) }
    }

    private fun onInvitesAccepted(result: Result<List<ServerEndpoint>>, known: Set<String?>,
                                   currentServerId: String?, server: Boolean) {
        setBusy(false); setInvites(null)
        result.onSuccess { servers ->
            val newIndex = servers.indexOfFirst { it.clientIdentifier !in known }
            val keepIndex = servers.indexOfFirst { it.clientIdentifier == currentServerId }
            // Prefers the first new server, else the current server's new position, else 0.
            // Example: known {A, B}, current B, result [A, C, B] selects index 1 (C); result [B,
            // A] selects 0 (B).
            val selected = newIndex.takeIf { it >= 0 } ?: keepIndex.coerceAtLeast(0)
            // Stored first, then the states; the grid is cleared for the new selection.
            store.saveServers(servers, selected); setServers(servers); setItems(emptyList()); setIndex(selected)
            // A new server also selects home and sets the flag.
            if (newIndex >= 0) {
                setNotice("Accepté : serveur « ${servers[newIndex].name} » ajouté")
                setSelection("home"); setFlag(true)
            } else setNotice(if (server) "Accepté : le serveur partagé n'est pas encore visible, revérifiez dans un instant" else "Demande d'ami acceptée")
        }.onFailure { setNotice("Acceptation impossible, réessayez") }
    }
}

private fun reportTimeline(current: ServerEndpoint?, state: ReportState, clientId: String,
                           adapter: PlexClient, ratingKey: String, stage: String, offsetMs: Long,
                           durationMs: Long) {
    // No server, no report.
    if (current == null) return

    val now = SystemClock.elapsedRealtime()
    val fingerprint = "$ratingKey:$stage"
    // Un même état n'est renvoyé qu'après 10 s, sauf l'arrêt qui part toujours.
    val shouldSend = synchronized(state) {
        // Sent when key or state differ from the last send, when stopping, or after 10 s. Example:
        // playing at 0 s is sent, playing at 4 s skipped, playing at 11 s sent, paused at 12 s
        // sent. The lock makes compare and record one step.
        if (fingerprint != state.tag || stage == "stopped" || now - state.at >= 10_000) {
            state.tag = fingerprint; state.at = now; true
        } else false
    }
    if (shouldSend) {
        // Queued behind any running task on the single-thread executor, so sends keep their order.
        timelineExecutor.execute { adapter.timeline(current, ratingKey, stage, offsetMs, durationMs, clientId) }
    }
}

private fun installUpdate(
    update: AppUpdate,
    context: Context,
    offer: UpdateOffer,
    message: MutableState<String?>,
    progress: MutableFloatState,
    installPrompt: MutableState<String?>,
    updateOffer: MutableState<UpdateOffer?>
) {
    // Blocking download and install; progress and messages are posted to the main thread.
    val result = update.fetchAndInstall(
        context,
        offer,
        { text: String -> runOnUi { message.value = text } },
        { fraction: Float -> runOnUi { progress.floatValue = fraction } }
    )
    runOnUi { resetInstallPrompt(result, progress, message, installPrompt, updateOffer) }
}

private fun resetInstallPrompt(
    message: String?,
    installProgress: MutableFloatState,
    installStatus: MutableState<String?>,
    installPrompt: MutableState<String?>,
    updateOffer: MutableState<UpdateOffer?>
) {
    // Hides the bar, clears the status, shows the result or a confirm-on-screen prompt, and drops
    // the offer.
    setInstallProgress(installProgress, -1f)
    setInstallStatus(installStatus, "")
    setInstallPrompt(installPrompt, message ?: "Confirmez l'installation à l'écran")
    setUpdateOffer(updateOffer, null)
}

private fun signOut(
    store: SessionStore,
    confirm: MutableState<String?>,
    token: MutableState<String?>,
    servers: MutableState<List<ServerEndpoint>>
) {
    // The dialog is closed before the session is cleared; clearing the token then drives App to
    // the login screen.
    setConfirm(confirm, null)
    store.clearSession()
    setToken(token, null)
    setServerList(servers, emptyList())
}

private fun closeApp(
    context: Context,
    confirm: MutableState<String?>
) {
    setConfirm(confirm, null)
    (context as? Activity)?.finish()
}

private suspend fun <T> PlexClient.stage(
    start: Float,
    end: Float,
    publish: (Float) -> Unit,
    block: () -> T
): T {
    // Maps the client's byte progress for block into start..end. Without a known size, 24 000 is
    // added to the received count as the divisor. Example for 0.04..0.28: 24 000 bytes of unknown
    // size gives part 0.5 and publishes 0.16; parts stop at 0.98, so end is only reached in
    // finally.
    return try {
        // Sans taille annoncée, la part est estimée sur les octets reçus + 24 000.
        onBytes = { received, expected ->
            val scale = if (expected > 0) expected.toFloat() else received + 24_000f
            val part = (received / scale).coerceIn(0f, 0.98f)
            publish(start + (end - start) * part)
        }
        // The block runs on IO while the caller suspends.
        withContext(Dispatchers.IO) { block() }
    } finally {
        // The hook is removed and end published even on failure or cancellation, so the bar always
        // reaches the stage end.
        onBytes = null
        publish(end)
    }
}

/**
 * Charge les étagères de l'accueil (films/séries), l'avancement étant signalé via [publish]
 * de [start] à [end] de la barre.
 */
private suspend fun PlexClient.loadHome(
    server: ServerEndpoint,
    sections: List<LibrarySection>,
    start: Float,
    end: Float,
    publish: (Float) -> Unit
): List<Shelf> {
    // Only movie and show sections contribute; other types are ignored.
    val movieSections = sections.filter { it.type == "movie" }
    val showSections = sections.filter { it.type == "show" }

    // Deux tâches par section (en cours, puis ajouts récents), chacune avec une part égale de la barre.
    val tasks = buildList<() -> List<Metadata>> {
        // Each section adds two tasks, on-deck then recently added, movies before shows.
        movieSections.forEach { s ->
            add { runCatching { onDeck(server, s.key) }.getOrDefault(emptyList()) }
            add { runCatching { recentlyAdded(server, s.key) }.getOrDefault(emptyList()) }
        }
        showSections.forEach { s ->
            add { loadHomeOnDeck(this@loadHome, server, s) }
            add { loadHomeRecent(this@loadHome, server, s) }
        }
    }

    // No movie or show section: the bar jumps to end and four empty shelves keep the layout.
    if (tasks.isEmpty()) {
        publish(end)
        return listOf(
            Shelf("Films - Continuer à voir", emptyList()),
            Shelf("Films - Derniers ajouts", emptyList()),
            Shelf("Séries - Continuer à voir", emptyList()),
            Shelf("Séries - Derniers ajouts", emptyList())
        )
    }

    // Equal shares of the span. Example: 0.42..0.98 with two movie sections and one show section
    // gives six tasks of about 0.093 each.
    val span = (end - start) / tasks.size
    // Tasks run one after another, each in its own stage; their failures already yield empty
    // lists.
    val results = tasks.mapIndexed { i, task ->
        stage(start + span * i, start + span * (i + 1), publish, task)
    }

    // Les résultats alternent par section « en cours » puis « ajouts récents », films d'abord.
    val movieTaskCount = movieSections.size * 2
    // Even indices are on-deck and odd ones recently added; movieTaskCount splits movies from
    // shows. Example: two movie sections use indices 0..3 and one show section uses 4 and 5.
    return listOf(
        Shelf("Films - Continuer à voir", results.filterIndexed { i, _ -> i < movieTaskCount && i % 2 == 0 }.flatten()),
        Shelf("Films - Derniers ajouts", results.filterIndexed { i, _ -> i < movieTaskCount && i % 2 == 1 }.flatten()),
        Shelf("Séries - Continuer à voir", results.filterIndexed { i, _ -> i >= movieTaskCount && i % 2 == 0 }.flatten().map { m -> m.seriesPoster() }),
        Shelf("Séries - Derniers ajouts", results.filterIndexed { i, _ -> i >= movieTaskCount && i % 2 == 1 }.flatten().map { m -> m.seriesPoster() })
    )
}

/**
 * A failure yields an empty list.
 */
private fun loadHomeOnDeck(client: PlexClient, server: ServerEndpoint, lib: LibrarySection): List<Metadata> =
    runCatching { client.onDeck(server, lib.key) }.getOrDefault(emptyList())

/**
 * Asks for 80 recent items, groups season runs and keeps at most 24 entries.
 */
private fun loadHomeRecent(client: PlexClient, server: ServerEndpoint, lib: LibrarySection): List<Metadata> =
    runCatching { groupAdditions(client.recentlyAdded(server, lib.key, 80)) }.getOrDefault(emptyList())

/**
 * Quatre rangées : deux pour les films (reprendre, et les derniers ajouts fusionnés entre les bibliothèques films),
 * deux pour les séries (idem, avec les ajouts regroupés par saison), ces dernières à leur rendu poster de série.
 */
fun homeRows(client: PlexClient, server: ServerEndpoint, sections: List<LibrarySection>): List<Shelf> {
    // Blocking form of the home rows without progress; each section call fails into an empty list.
    val movies = sections.filter { it.type == "movie" }
    val shows = sections.filter { it.type == "show" }
    return listOf(
        Shelf("Films - Continuer à voir", movies.flatMap { runCatching { client.onDeck(server, it.key) }.getOrDefault(emptyList()) }),
        Shelf("Films - Derniers ajouts", movies.flatMap { runCatching { client.recentlyAdded(server, it.key) }.getOrDefault(emptyList()) }),
        Shelf("Séries - Continuer à voir", shows.flatMap { runCatching { client.onDeck(server, it.key) }.getOrDefault(emptyList()) }.map { it.seriesPoster() }),
        Shelf("Séries - Derniers ajouts", shows.flatMap { runCatching { groupAdditions(client.recentlyAdded(server, it.key, 80)) }.getOrDefault(emptyList()) }.map { it.seriesPoster() }),
    )
}

/**
 * Passe des rangées à leur rendu poster portrait : chaque item est ramené à la vignette de la série
 * (`grandparentThumb` sur un épisode, `parentThumb` sur une saison).
 */
fun withSeriesPosters(rows: List<Shelf>): List<Shelf> =
    rows.map { shelf -> shelf.copy(items = shelf.items.map { it.seriesPoster() }) }

/**
 * Regroupe les ajouts récents par saison : dès que plus de 4 épisodes consécutifs appartiennent à la même saison
 * de la même série, ils sont FUSIONNÉS en UNE seule entrée de saison à la position du premier d'entre eux.
 * Les lots de 4 épisodes ou moins restent des épisodes individuels. Le résultat est limité à 24 entrées.
 */
private fun groupAdditions(page: List<Metadata>): List<Metadata> {
    val result = mutableListOf<Metadata>()
    var i = 0
    // Walks the page run by run; i always points at the start of the next run.
    while (i < page.size) {
        val item = page[i]
        var j = i + 1
        // Only an episode with a season key starts a run; anything else is a run of one.
        if (item.type == "episode" && item.parentRatingKey.isNotBlank()) {
            // On avance tant que les épisodes suivants appartiennent à la même saison de la même série.
            while (j < page.size &&
                page[j].type == "episode" &&
                page[j].parentRatingKey == item.parentRatingKey &&
                page[j].grandparentRatingKey == item.grandparentRatingKey
            ) j++
        }
        val group = j - i
        // Example: six episodes of one season in a row become one season entry with childCount 6;
        // four in a row stay four separate episodes.
        if (group > 4) {
            // Au-delà du seuil : une seule entrée de saison pour tout le lot, au cran de sa première apparition.
            result += item.copy(
                ratingKey = item.parentRatingKey, // la saison
                title = item.parentTitle,
                type = "season",
                thumb = item.grandparentThumb.ifBlank { item.parentThumb },
                childCount = group, // nombre d'épisodes regroupés
                index = item.parentIndex,
            )
        } else {
            result += page.subList(i, j)
        }
        i = j
    }
    // The 24 cap counts entries after grouping.
    return result.take(24)
}

/**
 * Home and search always lead; each section follows with its key as id and its type.
 */
private fun railEntries(shown: List<LibrarySection>): List<RailEntry> = listOf(
    RailEntry("home", "Accueil", "A", "home"),
    RailEntry("search", "Recherche", "R", "search"),
) + shown.map { RailEntry(it.key, it.title, sectionGlyph(it), it.type) }

/** Bibliothèques réellement affichées (hors masquées) ; si le filtre vide tout, on retombe sur la liste complète. */
private fun visibleSections(store: SessionStore, server: ServerEndpoint, all: List<LibrarySection>): List<LibrarySection> {
    // Example: hiding every section falls back to the full list, so hiding everything shows
    // everything.
    val hidden = store.hiddenLibraries(server.clientIdentifier)
    return all.filter { it.key !in hidden }.ifEmpty { all }
}

/**
 * Episodes take the show poster, falling back to the season's; seasons the reverse; other types
 * keep their thumb.
 */
private fun Metadata.seriesPoster(): Metadata {
    val cover = when (type) {
        "episode" -> grandparentThumb.ifBlank { parentThumb }
        "season" -> parentThumb.ifBlank { grandparentThumb }
        else -> ""
    }
    return if (cover.isBlank()) this else copy(thumb = cover)
}

fun newsRows(client: PlexClient, server: ServerEndpoint, sectionKey: String, isShow: Boolean = false): List<Shelf> {
    // Each list fails into an empty list on its own.
    val onDeck = runCatching { client.onDeck(server, sectionKey) }.getOrDefault(emptyList())
    val onDeckKeys = onDeck.map { it.ratingKey }.toSet()
    // Watched titles minus the on-deck ones form the watch-again shelf.
    val unwatched = runCatching { client.watched(server, sectionKey) }
        .getOrDefault(emptyList())
        .filter { it.ratingKey !in onDeckKeys }
    return listOf(
        Shelf("Continuer à regarder", onDeck),
        Shelf(
            "Nouveautés",
            runCatching {
                // Show sections get 80 items grouped by season; others the default recently-added
                // call.
                if (isShow) groupAdditions(client.recentlyAdded(server, sectionKey, 80))
                else client.recentlyAdded(server, sectionKey)
            }.getOrDefault(emptyList()),
        ),
        Shelf("Les plus regardés", runCatching { client.mostWatched(server, sectionKey) }.getOrDefault(emptyList())),
        Shelf("Regarder à nouveau", unwatched),
    )
}

/** Débit cible (kbit/s) selon la hauteur de la sortie (résolution). */
private fun bitrateFor(height: Int?): Int? = when (height) {
    // Target kbit/s by output height; any other height returns null, and the transcode then
    // carries no bitrate cap.
    2160 -> 20000
    1080 -> 8000
    720 -> 4000
    480 -> 2000
    else -> null
}

// Builds the playback queue for a feature and its extras, turning each entry into a clip when it can.
internal fun buildQueue(
    client: PlexClient, server: ServerEndpoint, feature: Metadata, settings: PlaybackSettings,
    clientId: String, resolution: String = "native", audioLanguage: String = settings.audioLanguage,
    subtitleMode: String = MovieFacts.defaultSubtitle(feature, settings.subtitleLanguage),
    resume: Boolean = false, bonus: Boolean = true,
): List<ClipPlay> {
    // Resume needs both the request and a saved offset.
    val isResume = resume && feature.viewOffset > 0L
    // Pre-rolls only for movies, with bonus on and not resuming; the cinema call asks for zero
    // trailers and fails into an empty list.
    val preRollTrailers =
        if (feature.type == "movie" && bonus && !isResume) kotlin.runCatching {
            client.cinemaQueue(server, feature.ratingKey, trailerCount = 0)
        }.getOrDefault(emptyList())
        else emptyList()
    // The cinema list is used only when it contains the feature; otherwise the queue is the
    // feature alone.
    val queue = if (preRollTrailers.any { it.ratingKey == feature.ratingKey }) preRollTrailers else listOf(feature)
    // Each entry is built inside runCatching, so one that throws or is rejected is dropped and the
    // rest still play.
    return queue.mapNotNull { item ->
        kotlin.runCatching {
            // Kind: the feature by rating key, a trailer by type or extraType 1, else a pre-roll.
            val kind = when {
                item.ratingKey == feature.ratingKey -> ClipKind.FEATURE
                item.type.equals("trailer", true) || item.extraType == 1 -> ClipKind.TRAILER
                else -> ClipKind.PREROLL
            }
            // Entries without media are refetched when they have a key; the listing entry is kept
            // when the fetch returns null.
            val full =
                if (item.media.isNotEmpty() || item.ratingKey.isBlank()) item
                else client.metadata(server, item.ratingKey) ?: item
            val label = when (kind) {
                ClipKind.FEATURE -> "Film"; ClipKind.TRAILER -> "Bande-annonce"; ClipKind.PREROLL -> "Bonus"
            }
            // Library items have non-empty all-digit keys. Example: "54321" is one; an empty or
            // non-digit key is not.
            val libraryItem = full.ratingKey.isNotEmpty() && full.ratingKey.all { it.isDigit() }
            // Best media per MovieFacts, else the first media.
            val cand = MovieFacts.bestMedia(full) ?: full.media.firstOrNull()
            val directKey = cand?.part?.firstOrNull()?.key
            val codec = cand?.videoCodec
            val audioCodec = cand?.audioCodec
            // Audio language and subtitle choices apply to the feature only.
            val preferred = if (kind == ClipKind.FEATURE) audioLanguage else ""
            val subOpt =
                if (kind == ClipKind.FEATURE) MovieFacts.subtitleOption(full, subtitleMode)
                else null
            val displayAudp =
                preferred.takeIf { it.isNotBlank() }?.let { MovieFacts.audioCodec(full, it) }
            val audCodec = displayAudp ?: audioCodec.orEmpty()
            // DTS-HD variants reach the planner as "dts". Example: "dca" becomes "dts", "aac"
            // stays "aac", and a blank result becomes null.
            val channels = when (audCodec.lowercase()) {
                "dts-hd", "dca", "dtshd" -> "dts"; else -> displayAudp ?: audioCodec
            }?.takeIf { it.isNotBlank() }
            // Stream id for the preferred language, or null when none is preferred.
            val playAudioStreamId =
                if (preferred.isNotBlank()) MovieFacts.audioStreamId(full, preferred) else null
            val targetH = if (kind == ClipKind.FEATURE) MovieFacts.targetHeight(resolution) else null
            val sourceH = MovieFacts.targetHeight(cand?.videoResolution ?: "")
            val choice = DeliveryPlanner.choose(
                settings.engine, settings.player, codec, channels, DeviceCodecs::decodes, DeviceCodecs.ffmpegPresent(),
            )
            // Downscaling is needed when a target exists and the source height is unknown or
            // taller. Example: a 720 target with a 1080 source scales; with a 720 source it does
            // not.
            val needsScale = targetH != null && (sourceH == null || targetH < sourceH)
            // HEVC output only when scaling, not on MPV, with an HEVC source that the device
            // decodes.
            val scaleHevc =
                needsScale && settings.player != PlayerKind.MPV && (codec ?: "").lowercase() in setOf("hevc", "h265") && DeviceCodecs.decodes("hevc")
            // Compatibility forces a transcode for the feature on non-MPV players when its audio
            // is in the DTS or TrueHD family, globally or for learned titles.
            val compatOverride = (settings.compat || feature.ratingKey in settings.compatTitles) &&
                    kind == ClipKind.FEATURE &&
                    settings.player != PlayerKind.MPV &&
                    audCodec.lowercase() in setOf("dca", "dts", "dtshd", "dts-hd", "truehd")
            val delivery = if (compatOverride) Delivery.TRANSCODE else choice.delivery
            val deviceHevc = codec.isNullOrBlank() || DeviceCodecs.decodes(codec)
            // True direct play: direct delivery of a library item at native size.
            val streamReal = delivery == Delivery.DIRECT && libraryItem && !needsScale
            // Players other than MPV get forced codecs and a 6-channel cap.
            val force = settings.player != PlayerKind.MPV
            // Chosen subtitle stream id, 0 when none or not numeric.
            val subHlsId = subOpt?.id?.toIntOrNull() ?: 0
            val src = when {
                // Non-library entries play only from a /library/ or http part key; otherwise the
                // entry is dropped.
                !libraryItem -> {
                    if (directKey.isNullOrBlank() || !(directKey.startsWith("/library/") || directKey.startsWith("http")))
                        return@mapNotNull null
                    StreamUrlFactory.direct(server.uri, directKey, server.accessToken)
                }

                // Direct delivery without scaling uses the part URL.
                delivery == Delivery.DIRECT && !directKey.isNullOrBlank() && !needsScale ->
                    StreamUrlFactory.direct(server.uri, directKey, server.accessToken)

                else -> {
                    // Index of the chosen media, 0 when not found.
                    val qik = maxOf(full.media.indexOf(cand), 0)
                    // Audio codec: none for MPV or true direct play, the converted codec under
                    // compatibility, else aac.
                    StreamUrlFactory.transcode(
                        server.uri, full.ratingKey, server.accessToken, clientId,
                        audioStreamId = playAudioStreamId, subtitleStreamId = subHlsId, mediaIndex = qik,
                        videoResolution = if (needsScale) targetH.toString() else null,
                        maxVideoBitrate = if (needsScale) bitrateFor(targetH) else null,
                        videoCodec = if (force && needsScale) if (scaleHevc) "hevc" else "h264" else null,
                        audioCodec = when {
                            !force || streamReal -> null
                            compatOverride -> DeviceCodecs.convertedAudio()
                            else -> "aac"
                        },
                        directStream = !needsScale && deviceHevc,
                        hevcOutput = scaleHevc,
                        maxAudioChannels = if (force) 6 else null,
                    )
                }
            }
            // French audio stream used for the feature's quick switch.
            val aud = if (kind == ClipKind.FEATURE && libraryItem)
                MovieFacts.frenchStream(full) else null
            // External text subtitle codecs for which a file URL is built.
            val assets = setOf("srt", "ass", "ssa", "vtt", "subrip")
            val subs = if (kind == ClipKind.FEATURE && libraryItem) {
                // Options are limited to subtitle streams (type 3) on the chosen media's parts;
                // when that set is empty, all options stay.
                val partedPartStreamIds = cand?.part?.flatMap {
                    it.stream
                }?.filter {
                    it.streamType == 3
                }
                    ?.map { it.id.toString() }
                    ?.toSet().orEmpty()
                // Options without a numeric id are dropped.
                MovieFacts.subtitleOptions(full).filter {
                    it.id != "off" && (partedPartStreamIds.isEmpty() || it.id in partedPartStreamIds)
                }.mapNotNull { o ->
                    val sid = o.id.toIntOrNull() ?: return@mapNotNull null
                    val url =
                        if (o.external && o.codec.lowercase() in assets) client.fileUrl(
                            server,
                            o.key
                        ).orEmpty() else ""
                    SubChoice(sid, o.label, o.language, o.forced, o.codec, o.external, url)
                }
            } else emptyList()
            // Subtitle the server has selected now, 0 when none.
            val cur =
                cand?.part?.flatMap { it.stream }?.firstOrNull { it.streamType == 3 && it.selected }?.id
                    ?: 0
            // When the chosen subtitle differs, it is written to the server before playback and
            // the outcome goes into the diagnostics.
            val selection =
                if (kind != ClipKind.FEATURE || !libraryItem || cur == subHlsId) "sélection serveur : #$cur (inchangée)"
                else {
                    val ok =
                        kotlin.runCatching { client.setSubtitleStream(server, MovieFacts.partId(full), subHlsId) }
                            .getOrDefault(false)
                    "sélection serveur : #$cur → #$subHlsId (${if (ok) "enregistrée" else "ÉCHEC"})"
                }
            val cura =
                cand?.part?.flatMap { it.stream }?.firstOrNull { it.streamType == 2 && it.selected }?.id
                    ?: 0
            // Audio is written only for a non-direct library feature with a positive chosen id
            // that differs from the server's current one.
            val audLog = when {
                kind != ClipKind.FEATURE || !libraryItem || streamReal ||
                        (playAudioStreamId ?: 0) <= 0 || cura == playAudioStreamId -> "sélection serveur audio : #$cura (inchangée)"

                else -> {
                    val target = playAudioStreamId ?: 0
                    val ok = kotlin.runCatching {
                        client.setAudioStream(
                            server,
                            MovieFacts.partId(full),
                            target
                        )
                    }.isSuccess
                    "sélection serveur audio : #$cura → #$target (${if (ok) "enregistrée" else "ÉCHEC"})"
                }
            }
            // Diagnostic text: versions, selection results, delivery plan and up to eight subtitle
            // streams per version.
            val diag = if (kind == ClipKind.FEATURE) buildList {
                add("Versions : ${full.media.size} · lue : #${full.media.indexOf(cand)} · réglage ST départ : \"$subtitleMode\" · choisi : ${subOpt?.id ?: "aucun"}")
                add(selection); add(audLog)
                add("Plan : ${delivery.name} · baisse de résolution : ${if (needsScale) "oui (cible $targetH, source ${sourceH ?: "?"}, sortie ${if (scaleHevc) "HEVC" else "H.264"})" else "non"}")
                full.media.forEachIndexed { i, m ->
                    val s = m.part.flatMap { it.stream }.filter { it.streamType == 3 }
                    add("V$i ${m.videoResolution} ${m.videoCodec} ${m.part.firstOrNull()?.container.orEmpty()} · ${s.size} ST")
                    s.take(8)
                        .forEach { st -> add("  #${st.id} ${st.codec} ${st.languageCode.ifBlank { st.language }}${if (st.forced) " forcé" else ""}${if (st.selected) " SÉLECTIONNÉ" else ""}${if (st.key.isBlank()) "" else " externe"}") }
                }
            }.joinToString("\n")
            else ""
            // The compatibility reason replaces the planner's.
            val reasonText = if (compatOverride) "mode compatible : son converti" else choice.reason
            // startMs example: with resume, a viewOffset of 125 000 ms gives 120 000 and one of 3
            // 000 gives 0. Audio choices, the French URL and the per-stream URL builder exist only
            // for library features.
            ClipPlay(
                url = src,
                label = label,
                kind = kind,
                ratingKey = full.ratingKey.ifBlank { feature.ratingKey },
                info = listOf(reasonText, codec, audioCodec, cand?.videoResolution).filter {
                    !it.isNullOrBlank()
                }.joinToString(" · "),
                audioLanguage = preferred,
                textLanguage = subOpt?.language ?: "",
                textMode = if (subOpt == null) "off" else if (subOpt.forced) "forced" else "full",
                direct = streamReal,
                fileResolution = cand?.videoResolution ?: "",
                subtitleCodec = subOpt?.codec ?: "",
                subtitleUrl = subOpt?.takeIf { it.external && streamReal }
                    ?.let { client.fileUrl(server, it.key) }.orEmpty(),
                audioCodec = displayAudp ?: "",
                startMs = if (resume && kind == ClipKind.FEATURE) ((feature.viewOffset.takeIf { it > 0L }
                    ?: full.viewOffset) - 5_000L).coerceAtLeast(0L) else 0L,
                sourceAspect =
                    if (cand != null && cand.width > 0 && cand.height > 0) cand.width.toFloat() / cand.height else 0f,
                closeOnEnd = kind == ClipKind.FEATURE && feature.type == "movie",
                partId = if (kind == ClipKind.FEATURE) MovieFacts.partId(full) else 0L,
                audios = if (kind != ClipKind.FEATURE || !libraryItem) emptyList()
                else MovieFacts.audioStreams(full).map { st ->
                    AudioChoice(
                        id = st.id, label = MovieFacts.audioLabel(st),
                        url = streamFor(subOpt, server, full, clientId, cand, needsScale, targetH, force, scaleHevc, compatOverride, deviceHevc, st.id),
                        current = playAudioStreamId != null && st.id == playAudioStreamId,
                        language = MovieFacts.code(st),
                    )
                },
                frUrl = if (aud != null) streamFor(subOpt, server, full, clientId, cand, needsScale, targetH, force, scaleHevc, compatOverride, deviceHevc, aud.id) else "",
                frCodec = aud?.codec ?: "",
                frStreamId = aud?.id ?: 0,
                subs = subs,
                subStart = subHlsId,
                audioStart = playAudioStreamId ?: 0,
                streamFor = if (kind == ClipKind.FEATURE && libraryItem) { aid, sid ->
                    streamFor(subOpt, server, full, clientId, cand, needsScale, targetH, force, scaleHevc, compatOverride, deviceHevc, aid, sid, (sid ?: 0) > 0)
                } else null,
                diag = diag,

            )
        }.getOrNull()
    }
}

/**
 * Readers here each return one state value; the writers further down each store one.
 */
private fun getRailIndex(state: MutableIntState): Int = state.intValue

private fun getServers(state: MutableState<List<ServerEndpoint>>): List<ServerEndpoint> = state.value

private fun getServerIndex(state: MutableState<Int>): Int = state.value

private fun setServerIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun getPlaybackSettings(state: MutableState<PlaybackSettings>): PlaybackSettings = state.value

internal fun getRailEntries(state: MutableState<List<RailEntry>>): List<RailEntry> = state.value

internal fun getLibrarySections(state: MutableState<List<LibrarySection>>): List<LibrarySection> = state.value

private fun getShowLibraries(state: MutableState<Boolean>): Boolean = state.value

private fun setShowLibraries(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getHomeItems(state: MutableState<List<Metadata>>): List<Metadata> = state.value

internal fun getRouteKey(state: MutableState<String>): String = state.value

internal fun getLibraryPane(state: MutableState<LibraryPane>): LibraryPane = state.value

private fun getShelves(state: MutableState<List<Shelf>>): List<Shelf> = state.value

private fun getRecentItems(state: MutableState<List<Metadata>>): List<Metadata> = state.value

private fun getItemStack(state: MutableState<List<Metadata>>): List<Metadata> = state.value

private fun getCollection(state: MutableState<Metadata?>): Metadata? = state.value

private fun getSearchText(state: MutableState<String>): String = state.value

private fun getStatusText(state: MutableState<String>): String = state.value

private fun getProgressFraction(state: MutableFloatState): Float = state.floatValue

private fun getNotice(state: MutableState<String>): String = state.value

private fun getUpdateBanner(state: MutableState<UpdateOffer?>): UpdateOffer? = state.value

private fun getUpdateOffer(state: MutableState<UpdateOffer?>): UpdateOffer? = state.value

private fun getUpdateDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setUpdateDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getLoginStatus(state: MutableState<String>): String = state.value

private fun getInvites(state: MutableState<List<PlexInvite>?>): List<PlexInvite>? = state.value

private fun getInviteBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setInviteBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPinPrompt(state: MutableState<String>): String = state.value

private fun getClipPlays(state: MutableState<List<ClipPlay>?>): List<ClipPlay>? = state.value

private fun getQueuedPlay(state: MutableState<Triple<Metadata, String, Boolean>?>): Triple<Metadata, String, Boolean>? = state.value

private fun getDetail(state: MutableState<Metadata?>): Metadata? = state.value

private fun getExitRequest(state: MutableState<String?>): String? = state.value

private fun getSeries(state: MutableState<Metadata?>): Metadata? = state.value

private fun getSeriesFocus(state: MutableState<String?>): String? = state.value

private fun getSeason(state: MutableState<Metadata?>): Metadata? = state.value

private fun getEpisode(state: MutableState<Metadata?>): Metadata? = state.value

private fun getReturnFocus(state: MutableState<String?>): String? = state.value

private fun getFocusNonce(state: MutableIntState): Int = state.intValue

private fun getErrorText(state: MutableState<String>): String = state.value

private fun getSubmitting(state: MutableState<Boolean>): Boolean = state.value

private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSecondaryFraction(state: MutableFloatState): Float = state.floatValue

private fun getSubtitle(state: MutableState<String>): String = state.value

private fun getPosterBitmap(state: MutableState<Bitmap?>): Bitmap? = state.value

private fun openMovie(
    endpoint: ServerEndpoint?,
    routeKey: MutableState<String>,
    librarySections: MutableState<List<LibrarySection>>,
    detail: MutableState<Metadata?>,
    client: PlexClient,
    store: SessionStore,
    playbackSettings: MutableState<PlaybackSettings>,
    statusText: MutableState<String>,
    clipPlays: MutableState<List<ClipPlay>?>,
    meta: Metadata,
) {
    // Example: librarySectionID 7 gives "7"; 0 falls back to the current rail id.
    val sectionKey = if (meta.librarySectionID > 0) {
        meta.librarySectionID.toString()
    } else {
        getRouteKey(routeKey)
    }
    // Movies from a personal section are played directly; others open their detail page.
    val personal = getLibrarySections(librarySections).any { it.key == sectionKey && it.personal }
    // Not personal, or no server: the detail page opens instead.
    if (!personal || endpoint == null) {
        setSelectedMetadata(detail, meta)
        return
    }
    // Personal: builds with resume on a plain thread; an empty or failed build shows an error
    // status.
    Thread {
        val queue = runCatching {
            buildQueue(client, endpoint, meta, playbackSettings.value, store.clientId(), resume = true)
        }.getOrDefault(emptyList())
        runOnUi {
            if (queue.isEmpty()) setQueryState(statusText, "Lecture impossible") else clipPlays.value = queue
        }
    }.start()
}

// Closes the topmost overlay first, then steps back through navigation; at the root it requests exit.
private fun handleBack(
    backInterceptor: MutableState<(() -> Boolean)?>,
    updateOffer: MutableState<UpdateOffer?>,
    clipPlays: MutableState<List<ClipPlay>?>,
    updateStatus: MutableState<String>,
    invites: MutableState<List<PlexInvite>?>,
    inviteBusy: MutableState<Boolean>,
    exitRequest: MutableState<String?>,
    showLibraries: MutableState<Boolean>,
    episode: MutableState<Metadata?>,
    season: MutableState<Metadata?>,
    series: MutableState<Metadata?>,
    seriesFocus: MutableState<String?>,
    returnFocus: MutableState<String?>,
    focusNonce: MutableIntState,
    detail: MutableState<Metadata?>,
    routeKey: MutableState<String>,
    itemStack: MutableState<List<Metadata>>,
    collection: MutableState<Metadata?>,
    libraryPane: MutableState<LibraryPane>,
) {
    when {
        // Here the update offer comes first and closes only when no queue is open and no download
        // runs; otherwise the press continues to the branches below.
        getUpdateOffer(updateOffer) != null
            && getClipPlays(clipPlays) == null
            && getStatusText(updateStatus) != "Téléchargement…" ->
            setUpdateOffer(updateOffer, null)
        // While invites are being accepted, the invites screen swallows Back and stays open; the press
        // does not fall through to later branches.
        getInvites(invites) != null -> if (!getInviteBusy(inviteBusy)) setInvites(invites, null)
        getExitRequest(exitRequest) != null -> setLabelState(exitRequest, null)
        getShowLibraries(showLibraries) -> setShowLibraries(showLibraries, false)
        // The player's interceptor goes first; the queue is dropped only when it is absent or
        // declines.
        getClipPlays(clipPlays) != null -> {
            val ic = backInterceptor.value
            if (ic == null || !ic()) clipPlays.value = null
        }
        // Episode, then season, close one per press before the series itself.
        getEpisode(episode) != null -> setSelectedMetadata(episode, null)
        getSeason(season) != null -> setSelectedMetadata(season, null)
        getSeries(series) != null -> {
            val focusKey = getSeriesFocus(seriesFocus) ?: getSeries(series)?.ratingKey
            setLabelState(returnFocus, focusKey)
            setIntState(focusNonce, getFocusNonce(focusNonce) + 1)
            setSelectedMetadata(series, null)
            setLabelState(seriesFocus, null)
        }
        getDetail(detail) != null -> {
            setLabelState(returnFocus, getDetail(detail)?.ratingKey)
            setIntState(focusNonce, getFocusNonce(focusNonce) + 1)
            setSelectedMetadata(detail, null)
        }
        // Leaving settings or search resets everything to home: empty stack, no collection, news pane.
        getRouteKey(routeKey) == "settings" || getRouteKey(routeKey) == "search" -> {
            setQueryState(routeKey, "home")
            setMetadataList(itemStack, emptyList())
            setSelectedMetadata(collection, null)
            setPane(libraryPane, LibraryPane.NEWS)
        }
        getItemStack(itemStack).isNotEmpty() -> setMetadataList(itemStack, getItemStack(itemStack).dropLast(1))
        getCollection(collection) != null -> setSelectedMetadata(collection, null)
        // A library off the news pane goes back to news; on news, the press reaches the exit
        // request.
        getRouteKey(routeKey) != "home" && getLibraryPane(libraryPane) != LibraryPane.NEWS ->
            setPane(libraryPane, LibraryPane.NEWS)
        else -> setLabelState(exitRequest, "exit")
    }
}

private fun onEpisodeSelected(
    endpoint: ServerEndpoint?,
    errorText: MutableState<String>,
    client: PlexClient,
    store: SessionStore,
    playbackSettings: MutableState<PlaybackSettings>,
    clipPlays: MutableState<List<ClipPlay>?>,
    showKey: String,
    episode: Metadata,
    picked: EpisodeChoice,
    resume: Boolean,
) {
    // No server: no message and no thread.
    val server = endpoint ?: return
    errorText.value = ""
    Thread {
        // Same queue as App's playEpisode, with the picked choice and the stored series choice.
        val result = runCatching {
            buildEpisodeQueue(
                client,
                server,
                showKey,
                episode,
                playbackSettings.value,
                store.clientId(),
                picked,
                store.seriesChoice(showKey),
                { choice -> store.saveSeriesChoice(showKey, choice) },
                resume,
            )
        }
        result.onSuccess { episodes ->
            runOnUi {
                if (episodes.isEmpty()) errorText.value = "Aucun fichier lisible"
                else clipPlays.value = episodes
            }
        }.onFailure { failure ->
            runOnUi { errorText.value = failure.message ?: "Lecture impossible" }
        }
    }.start()
}

private fun onItemPicked(
    libraryMode: Boolean,
    endpoint: ServerEndpoint?,
    libraryPane: MutableState<LibraryPane>,
    collection: MutableState<Metadata?>,
    seriesFocus: MutableState<String?>,
    season: MutableState<Metadata?>,
    series: MutableState<Metadata?>,
    itemStack: MutableState<List<Metadata>>,
    routeKey: MutableState<String>,
    librarySections: MutableState<List<LibrarySection>>,
    detail: MutableState<Metadata?>,
    client: PlexClient,
    store: SessionStore,
    playbackSettings: MutableState<PlaybackSettings>,
    statusText: MutableState<String>,
    clipPlays: MutableState<List<ClipPlay>?>,
    meta: Metadata,
) {
    when {
        // Collections open their own grid only in library mode on the collections pane. Anywhere
        // else a collection reaches the last branch and is played.
        libraryMode && getLibraryPane(libraryPane) == LibraryPane.COLLECTIONS && meta.type == "collection" ->
            setSelectedMetadata(collection, meta)
        meta.type == "show" -> {
            setLabelState(seriesFocus, meta.ratingKey)
            setSelectedMetadata(season, null)
            setSelectedMetadata(series, meta)
        }
        // An episode with a parent show opens that show's picker. The episode's own key is kept as
        // the series focus, so Back later returns focus to the episode. With a blank grandparent
        // key it falls to the last branch and plays directly.
        meta.type == "episode" && meta.grandparentRatingKey.isNotBlank() -> {
            setLabelState(seriesFocus, meta.ratingKey)
            setSelectedMetadata(season, null)
            setSelectedMetadata(
                series,
                Metadata(
                    ratingKey = meta.grandparentRatingKey,
                    type = "show",
                    title = meta.grandparentTitle,
                    thumb = meta.grandparentThumb,
                    art = meta.grandparentArt,
                    theme = meta.grandparentTheme,
                ),
            )
        }
        // A grouped season entry (added set, show key known) opens its show with that season
        // chosen; focus returns to the season tile.
        meta.type == "season" && meta.added > 0 && meta.grandparentRatingKey.isNotBlank() -> {
            val show = Metadata(
                ratingKey = meta.grandparentRatingKey,
                type = "show",
                title = meta.grandparentTitle,
                thumb = meta.grandparentThumb,
                art = meta.grandparentArt,
                theme = meta.grandparentTheme,
            )
            setLabelState(seriesFocus, meta.ratingKey)
            // A minimal season record: key, type, title and number.
            setSelectedMetadata(season, Metadata(ratingKey = meta.ratingKey, type = "season", title = meta.title, index = meta.index))
            setSelectedMetadata(series, show)
        }
        // Other seasons open as a folder on the stack.
        meta.type == "season" -> setMetadataList(itemStack, getItemStack(itemStack) + meta)
        // Movies go through openMovie; anything else builds a queue on a thread when a server
        // exists.
        meta.type == "movie" -> openMovie(endpoint, routeKey, librarySections, detail, client, store, playbackSettings, statusText, clipPlays, meta)
        else -> endpoint?.let {
            Thread { enqueueSearchResult(client, it, meta, store, playbackSettings, clipPlays) }.start()
        }
    }
}

/** Transcode URL for [media], optionally downscaled to [height]. */
private fun streamFor(
    option: MovieFacts.SubtitleOption?,
    endpoint: ServerEndpoint,
    metadata: Metadata,
    clientId: String,
    media: MediaInfo?,
    downscale: Boolean,
    height: Int?,
    safeAudio: Boolean,
    useH265: Boolean,
    convertAudio: Boolean,
    copyVideo: Boolean,
    audioStreamId: Int?,
    // Defaults to the chosen subtitle's stream id, or 0 when there is none.
    subtitleStreamId: Int? = option?.id?.toIntOrNull() ?: 0,
    burnSubtitles: Boolean = false
): String = StreamUrlFactory.transcode(
    serverUri = endpoint.uri,
    ratingKey = metadata.ratingKey,
    token = endpoint.accessToken,
    clientId = clientId,
    audioStreamId = audioStreamId,
    subtitleStreamId = subtitleStreamId,
    mediaIndex = metadata.media.indexOf(media).coerceAtLeast(0),
    videoResolution = if (downscale) height.toString() else null,
    maxVideoBitrate = if (downscale) bitrateFor(height) else null,
    // Downscaled: also ask Plex for the matching video codec.
    videoCodec = if (safeAudio && downscale) (if (useH265) "hevc" else "h264") else null,
    audioCodec = if (safeAudio) (if (convertAudio) DeviceCodecs.convertedAudio() else "aac") else null,
    directStream = !downscale && copyVideo,
    burnSubtitles = burnSubtitles,
    hevcOutput = useH265,
    maxAudioChannels = if (safeAudio) 6 else null
)


/**
 * Builds the trailer queue for a movie: its extras of type "trailer".
 */
private fun trailerQueue(
    client: PlexClient,
    server: ServerEndpoint,
    feature: Metadata,
    settings: PlaybackSettings,
    clientId: String
): List<ClipPlay> {
    // Extras count as trailers by extraType 1 or type "trailer". Exceptions from these fetches
    // escape; the detail screen's caller wraps the call.
    val trailers = client.extras(server, feature.ratingKey)
        .filter { it.extraType == 1 || it.type == "trailer" }
    return trailers.mapNotNull { trailer ->
        // Fetch the full item for its media; fall back to the listing entry.
        val playable = client.metadata(server, trailer.ratingKey) ?: trailer
        // Entries without a part key are skipped.
        val partKey = playable.media.firstOrNull()?.part?.firstOrNull()?.key ?: return@mapNotNull null
        val trailerVideo = playable.media.firstOrNull()?.videoCodec
        val trailerAudio = playable.media.firstOrNull()?.audioCodec
        // Direct play is used only when the planner picks Delivery.DIRECT for this trailer's
        // codecs. Any other delivery falls back to the transcode URL, and the same flag is passed
        // on as direct.
        val trailerDirect = DeliveryPlanner.choose(
            engine = settings.engine,
            player = settings.player,
            videoCodec = trailerVideo, audioCodec = trailerAudio,
            deviceDecodes = DeviceCodecs::decodes,
            ffmpegPresent = DeviceCodecs.ffmpegPresent()
        ).delivery == Delivery.DIRECT
        // Transcodes use the listing entry's rating key; a blank title falls back to the trailer
        // label.
        ClipPlay(
            url = if (trailerDirect) {
                StreamUrlFactory.direct(server.uri, partKey, server.accessToken)
            } else {
                StreamUrlFactory.transcode(
                    serverUri = server.uri, ratingKey = trailer.ratingKey, token = server.accessToken,
                    clientId = clientId
                )
            },
            label = playable.title.takeIf { it.isNotBlank() } ?: "Bande-annonce",
            kind = ClipKind.TRAILER,
            ratingKey = trailer.ratingKey,
            info = "Bande-annonce",
            direct = trailerDirect
        )
    }
}


/** Posts [block] on the main thread. */
private fun runOnUi(block: () -> Unit) {
    // A new Handler per call; posts still queue in order on the main looper.
    Handler(Looper.getMainLooper()).post(block)
}


// ── autoplay ───────────────────────────────────────────────────────────────

/** Titles one episode clip with its "S1 · E1 — title" line. */
private fun episodeLabel(clip: ClipPlay, episode: Metadata): ClipPlay {
    // Example: season 2, episode 5, title "Pilot" gives "S2 · E5 — Pilot"; season 0 gives just the
    // title; no code and a blank title give "Épisode".
    val code = if (episode.parentIndex > 0 && episode.index > 0)
        "S${episode.parentIndex} · E${episode.index}" else ""
    val title = listOf(code, episode.title).filter { !it.isNullOrBlank() }
        .joinToString(" — ").ifBlank { "Épisode" }
    return clip.copy(label = title)
}

/**
 * Builds an episode's playback queue, extended with the next episodes so
 * playback chains across episodes (and seasons). The audio and resolution
 * chosen for the first episode apply to all; subtitles are matched per episode
 * by language. The [remembered] choice fills in what [picked] leaves open, and
 * the resulting choice is reported back through [onChoice].
 */
private fun buildEpisodeQueue(
    client: PlexClient,
    server: ServerEndpoint,
    showKey: String?,
    first: Metadata,
    settings: PlaybackSettings,
    clientId: String,
    picked: EpisodeChoice?,

    remembered: SeriesChoice?,
    onChoice: (SeriesChoice) -> Unit,
    resume: Boolean = false
): List<ClipPlay> {
    // Full metadata for the first episode, else the record that was passed in.
    val full = client.metadata(server, first.ratingKey) ?: first
    val resolution = picked?.resolution ?: "native"
    val availableAudio = MovieFacts.audioChoicesLabeled(full).map { it.first }
    // Audio: picked, else the remembered one if this episode has it, else the default for the
    // settings.
    val audio = picked?.audio
        ?: remembered?.audio?.takeIf { it in availableAudio }
        ?: MovieFacts.defaultAudio(full, settings.audioLanguage)
    // Subtitle: picked, else a match on the remembered language and forced flag, else the default.
    val subtitle = picked?.subtitleId
        ?: if (remembered != null) MovieFacts.subtitleMatch(full, remembered.subtitleLanguage, remembered.subtitleForced)
        else MovieFacts.defaultSubtitle(full, settings.subtitleLanguage)
    val sub = MovieFacts.subtitleOption(full, subtitle)
    // The resolved choice is reported before building, so it is saved even if building fails.
    onChoice(SeriesChoice(audio, sub?.language.orEmpty(), sub?.forced ?: false))

    val queue = mutableListOf<ClipPlay>()
    // Only the first episode resumes; the following ones start at zero.
    queue += buildQueue(client, server, full, settings, clientId, resolution, audio, subtitle, resume = resume)
        .map { episodeLabel(it, full) }
    // Nothing playable: no chaining.
    if (queue.isEmpty()) return queue

    // The next episodes, capped at five. Each is fetched in turn and gets the
    // subtitle matching the first episode's subtitle language.
    val showRk = showKey?.takeIf { it.isNotBlank() }
        ?: first.grandparentRatingKey.takeIf { it.isNotBlank() } ?: return queue
    // Full episode list; a failure leaves just the first episode's queue.
    val episodes = runCatching { client.allEpisodes(server, showRk) }.getOrDefault(emptyList())
    val startIndex = episodes.indexOfFirst { it.ratingKey == first.ratingKey }
    // First episode not found in the list: no chaining.
    if (startIndex < 0) return queue
    // Specials (season 0) are skipped unless playback started in season 0.
    val upcoming = episodes.drop(startIndex + 1).filter { it.parentIndex > 0 || first.parentIndex == 0 }
    // Up to five later episodes, each fetched and built on its own; one that fails is skipped.
    // Example: starting at S1E9 of ten, the queue adds S1E10 and S2E1 to S2E4, leaving out season
    // 0.
    upcoming.take(5).forEach { next ->
        // Fetch the full episode; skip it when that fails.
        val episode = runCatching { client.metadata(server, next.ratingKey) }.getOrNull() ?: return@forEach
        // Subtitles follow the first episode's language and forced flag.
        val episodeSub = MovieFacts.subtitleMatch(episode, sub?.language ?: "", sub?.forced == true)
        queue += runCatching { buildQueue(client, server, episode, settings, clientId, resolution, audio, episodeSub) }
            .getOrDefault(emptyList())
            .map { episodeLabel(it, episode) }
    }
    return queue
}


/** State writers: each stores [value] in the given state. */
private fun setIntState(state: MutableIntState, value: Int) { state.intValue = value }

private fun setQueryState(state: MutableState<String>, value: String) { state.value = value }

private fun setServerList(state: MutableState<List<ServerEndpoint>>, value: List<ServerEndpoint>) { state.value = value }

private fun setSettings(state: MutableState<PlaybackSettings>, value: PlaybackSettings) { state.value = value }

private fun setRailEntries(state: MutableState<List<RailEntry>>, value: List<RailEntry>) { state.value = value }

private fun setLibrarySections(state: MutableState<List<LibrarySection>>, value: List<LibrarySection>) { state.value = value }

private fun setMetadataList(state: MutableState<List<Metadata>>, value: List<Metadata>) { state.value = value }

private fun setFilterState(state: MutableState<String>, value: String) { state.value = value }

private fun setPane(state: MutableState<LibraryPane>, value: LibraryPane) { state.value = value }

private fun setShelves(state: MutableState<List<Shelf>>, value: List<Shelf>) { state.value = value }

private fun setFeaturedList(state: MutableState<List<Metadata>>, value: List<Metadata>) { state.value = value }

private fun setRecentList(state: MutableState<List<Metadata>>, value: List<Metadata>) { state.value = value }

private fun setSelectedMetadata(state: MutableState<Metadata?>, value: Metadata?) { state.value = value }

private fun setLabelState(state: MutableState<String?>, value: String?) { state.value = value }

private fun setProgressState(state: MutableFloatState, value: Float) { state.floatValue = value }

private fun setHeaderState(state: MutableState<String>, value: String) { state.value = value }

// State setters used by the back, update and sign-out helpers above.
private fun publishUpdateOffer(state: MutableState<UpdateOffer?>, offer: UpdateOffer) {
    // The parameter is non-null, so this setter can only publish an offer and never clears one;
    // setUpdateOffer is the one that clears.
    state.value = offer
}

private fun setUpdateOffer(state: MutableState<UpdateOffer?>, offer: UpdateOffer?) {
    state.value = offer
}

private fun setString66(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setInvites(state: MutableState<List<PlexInvite>?>, list: List<PlexInvite>?) {
    state.value = list
}

private fun setInstallStatus(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setClips(state: MutableState<List<ClipPlay>>, list: List<ClipPlay>) {
    state.value = list
}

private fun setQueuedPlay(state: MutableState<Triple<Metadata, String, Boolean>?>, triple: Triple<Metadata, String, Boolean>) {
    state.value = triple
}

private fun setMetadata84(state: MutableState<Metadata?>, metadata: Metadata) {
    state.value = metadata
}

private fun setInstallPrompt(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setMetadata90(state: MutableState<Metadata?>, metadata: Metadata) {
    state.value = metadata
}

private fun setString93(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setMetadata96(state: MutableState<Metadata?>, metadata: Metadata?) {
    state.value = metadata
}

private fun setMetadata99(state: MutableState<Metadata?>, metadata: Metadata?) {
    state.value = metadata
}

private fun setConfirm(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setIntValue105(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setToken(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setInstallProgress(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

private fun setString117(state: MutableState<String?>, s: String) {
    state.value = s
}

private fun setBitmap(state: MutableState<Bitmap?>, bitmap: Bitmap?) {
    state.value = bitmap
}

// Restart entries that recompose App with the same arguments.
@Composable
private fun appRecompose131(
    store: SessionStore,
    client: PlexClient,
    pinAuthClient: PinAuthClient,
    posterStore: PosterStore,
    appUpdate: AppUpdate,
    onLaunch: (String) -> Unit,
) {
    App(store, client, pinAuthClient, posterStore, appUpdate, onLaunch)
}

@Composable
private fun appRecompose133(
    store: SessionStore,
    client: PlexClient,
    pinAuthClient: PinAuthClient,
    posterStore: PosterStore,
    appUpdate: AppUpdate,
    onLaunch: (String) -> Unit,
) {
    App(store, client, pinAuthClient, posterStore, appUpdate, onLaunch)
}

@Composable
private fun appRecompose148(
    store: SessionStore,
    client: PlexClient,
    pinAuthClient: PinAuthClient,
    posterStore: PosterStore,
    appUpdate: AppUpdate,
    onLaunch: (String?) -> Unit,
) {
    App(store, client, pinAuthClient, posterStore, appUpdate, onLaunch)
}

/**
 * Throws the given throwable unchanged; its Nothing type lets callers use it as an expression.
 */
private fun rethrow(thrown: Throwable): Nothing {
    throw thrown
}
