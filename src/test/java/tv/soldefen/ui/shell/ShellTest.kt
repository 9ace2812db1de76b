package tv.soldefen.ui.shell

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.soldefen.SearchPane
import tv.soldefen.SettingsPane
import tv.soldefen.common.OutsideHosts
import tv.soldefen.data.SessionStore
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.stubs.Stubs
import tv.soldefen.ui.settings.LibraryPicker
import tv.soldefen.ui.theme.ThemeMode
import tv.soldefen.update.AppUpdate

/** The shell, its panes, the settings and the poster cache, against the media-server stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h720dp")
class ShellTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * The property is set while the field is initialised, before http is built below and before
     * any request goes out.
     */
    private val stubs = Stubs.start().also { System.setProperty(OutsideHosts.PROPERTY, it.hosts) }
    private val http = OkHttpClient.Builder().addInterceptor(OutsideHosts).build()
    private val client = PlexClient(clientId = "shell-test", http = http)
    private val server = ServerEndpoint("Maison", stubs.media.clientIdentifier, stubs.media.token, stubs.media.baseUrl, true)
    /**
     * A new temporary directory for each test instance, so the poster cache starts empty.
     */
    private val cache = Files.createTempDirectory("posters").toFile()
    private val posters = PosterStore(cache, http)
    private val store = SessionStore(ApplicationProvider.getApplicationContext())
    /**
     * Turns an item into its list of candidate thumbnail URLs, shared by the shell and the search
     * pane.
     */
    private val thumbs = { m: Metadata -> client.thumbSources(server, m.thumb) }

    @After fun stop() = stubs.stop()

    private fun show(content: @Composable () -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { content() }
    }

    /**
     * Polls for up to ten seconds until exactly count nodes show the text; a count of 0 waits for
     * the text to disappear.
     */
    private fun waitFor(text: String, count: Int = 1) =
        rule.waitUntil(10_000) {
            // Work posted to the main thread from other threads runs when its looper idles.
            shadowOf(Looper.getMainLooper()).idle()
            // The match is exact, so a third copy of a title keeps a two-copy wait going until it
            // times out.
            rule.onAllNodesWithText(text).fetchSemanticsNodes().size == count
        }

    /** App's wiring of the shell, cut to what these jobs use: rail, panes, a collection and its art, forget. */
    @Composable
    private fun Shell(
        start: String,
        onOpened: (Metadata) -> Unit = {},
        search: @Composable () -> Unit = {},
        settings: @Composable () -> Unit = {},
    ) {
        var selected by remember { mutableStateOf(start) }
        var pane by remember { mutableStateOf(LibraryPane.NEWS) }
        var collection by remember { mutableStateOf<Metadata?>(null) }
        var shelves by remember { mutableStateOf<List<Shelf>>(emptyList()) }
        var items by remember { mutableStateOf<List<Metadata>>(emptyList()) }
        var art by remember { mutableStateOf<Bitmap?>(null) }
        // Built once: two fixed entries, then one per server section, fetched synchronously during
        // the first composition.
        val entries = remember {
            listOf(RailEntry("home", "Accueil", "A", "home"), RailEntry("search", "Recherche", "R", "search")) +
                client.sections(server).map { RailEntry(it.key, it.title, sectionGlyph(it), it.type) }
        }
        // Restarts, cancelling the running load, whenever the rail entry, the pane or the open
        // collection changes.
        LaunchedEffect(selected, pane, collection) {
            // Search and settings load nothing, so shelves and items keep their previous values
            // behind those panes.
            if (selected == "search" || selected == "settings") return@LaunchedEffect
            // A local copy keeps the branch below and the art load on the same collection.
            val open = collection
            withContext(Dispatchers.IO) {
                // The order decides: an open collection wins over home and over the pane. With
                // selected "1", pane COLLECTIONS and a collection open, its children load.
                when {
                    open != null -> emptyList<Shelf>() to client.children(server, open.ratingKey)
                    selected == "home" -> listOf(
                        Shelf("Films - Continuer à voir", client.onDeck(server, "1")),
                        Shelf("Films - Derniers ajouts", client.recentlyAdded(server, "1")),
                    ) to emptyList()
                    // The news pane of a library is a single shelf of that section's recent
                    // additions.
                    pane == LibraryPane.NEWS -> listOf(Shelf("Nouveautés", client.recentlyAdded(server, selected))) to emptyList()
                    pane == LibraryPane.LIBRARY -> emptyList<Shelf>() to client.items(server, selected)
                    else -> emptyList<Shelf>() to client.collections(server, selected)
                }
            }.let { (s, i) -> shelves = s; items = i }
            // Only an open collection loads wide art, cached under "art-" plus its rating key; the
            // callback sets art, which ShellScreen receives only while the collection is open.
            if (open != null) posters.load("art-" + open.ratingKey, open.art, client.wideSources(server, open.art, 1280, 720)) { art = it }
        }
        // The fourth-to-last callback closes an open collection and returns whether one was open.
        // The last callback before settings removes an item from continue watching on a plain
        // thread.
        ShellScreen(
            server.name, entries, selected, pane, "$selected|$pane|${collection?.ratingKey}", false, null, 0, shelves, items,
            collection == null && (selected == "home" || pane == LibraryPane.NEWS), selected != "home" && collection == null,
            thumbs, posters, if (collection != null) art else null, "Accueil", -1,
            { selected = it.id; pane = LibraryPane.NEWS; collection = null },
            { if (it.type == "collection") collection = it else onOpened(it) },
            { pane = it; collection = null },
            { (collection != null).also { collection = null } },
            { item, _ ->
                Thread {
                    // A failed removal is swallowed by runCatching and leaves the shelves
                    // unchanged.
                    if (runCatching { client.removeFromContinueWatching(server, item) }.isSuccess) {
                        // The state write is posted to the main looper; waitFor idles that looper
                        // so the post runs.
                        Handler(Looper.getMainLooper()).post {
                            // Filters by rating key across every shelf, so a title shown in two
                            // rows leaves both.
                            shelves = shelves.map { s -> s.copy(items = s.items.filter { it.ratingKey != item.ratingKey }) }
                        }
                    }
                }.start()
            },
            settings,
            search,
        )
    }

    @Test
    fun homeRowsShowPostersAndTheRailOpensALibraryWithItsPanes() {
        show { Shell("home") }
        // A title from a home row appearing means the effect's IO load has finished.
        waitFor("Le Phare 2")
        rule.onNodeWithText("Films - Derniers ajouts").assertExists()
        rule.onNodeWithText("Paramètres").assertExists()
        val phare = client.items(server, "1").first { it.ratingKey == "102" }
        // peek returns non-null only once the poster for key 102 and that thumb path is in the
        // store.
        rule.waitUntil(10_000) { posters.peek("102", phare.thumb) != null }

        rule.onNodeWithText("Films").performClick()
        waitFor("Nouveautés")
        rule.onNodeWithText("Bibliothèque").performClick()
        waitFor("Course de nuit")
        rule.onNodeWithText("Collections").performClick()
        waitFor("Le Phare, la saga")
        rule.onNodeWithText("Le Phare, la saga").performClick()
        waitFor("Le Phare")
        // Opening collection 900 starts the art load keyed "art-900".
        rule.waitUntil(10_000) { posters.peek("art-900", "/library/metadata/900/art/1700000000") != null }
    }

    @Test
    fun backClosesAnOpenCollection() {
        var activity: ComponentActivity? = null
        // Built here so the test keeps the activity for the back dispatch; start "1" opens a
        // library instead of home.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().also { activity = it }.setContent { Shell("1") }
        rule.onNodeWithText("Collections").performClick()
        waitFor("Le Phare, la saga")
        rule.onNodeWithText("Le Phare, la saga").performClick()
        waitFor("Le Phare 2")
        // System back goes through the dispatcher to the shell's back callback, which closes the
        // collection.
        rule.runOnUiThread { activity!!.onBackPressedDispatcher.onBackPressed() }
        waitFor("Le Phare, la saga")
        waitFor("Le Phare 2", 0)
    }

    @Test
    fun forgetRemovesATitleFromContinueWatching() {
        // A stopped position of 60 s out of 600 s puts item 103 in continue watching, so it shows
        // twice at home.
        client.timeline(server, "103", "stopped", 60_000, 600_000)
        show { Shell("home") }
        waitFor("Course de nuit", 2)
        // The first copy sits in the continue-watching row; a long press opens the forget menu.
        rule.onAllNodesWithText("Course de nuit")[0].performTouchInput { longClick() }
        rule.onNodeWithText("Annuler").assertExists()
        rule.onNodeWithText("Retirer de « Continuer à regarder »").performClick()
        // App drops the title from every row once the server has accepted.
        waitFor("Rien pour le moment")
        waitFor("Course de nuit", 0)
        assertTrue(client.onDeck(server, "1").isEmpty())
    }

    @Test
    fun holdingSelectOpensTheForgetMenuOnCancelAndItsReleaseChoosesNothing() {
        client.timeline(server, "103", "stopped", 60_000, 600_000)
        show { Shell("home") }
        waitFor("Course de nuit", 2)
        // Focus is requested on the text's parent, which is expected to be the card.
        rule.onAllNodesWithText("Course de nuit")[0].onParent().performSemanticsAction(SemanticsActions.RequestFocus)
        // The remote's held select: a press, its first repeat, then the release.
        for ((action, repeat) in listOf(0 to 0, 0 to 1, 1 to 0)) {
            // The arguments are down time, event time, action, key code and repeat count: action 0
            // is ACTION_DOWN and 1 is ACTION_UP, and the second down carries a repeat of 1.
            rule.onRoot().performKeyPress(KeyEvent(NativeKeyEvent(0, 0, action, NativeKeyEvent.KEYCODE_DPAD_CENTER, repeat)))
            rule.waitForIdle()
        }
        waitFor("Annuler")
        // Enter on the first choice, cancel, closes the menu and forgets nothing.
        rule.onRoot().performKeyInput { pressKey(Key.Enter) }
        waitFor("Annuler", 0)
        // Item 103 is still in continue watching, so cancel forgot nothing.
        assertEquals(1, client.onDeck(server, "1").size)
    }

    @Test
    fun searchFindsTitlesAcrossLibrariesAndOpensOne() {
        var opened: Metadata? = null
        show {
            // Null until every section's items are loaded, so the pane starts without a catalog.
            var catalog by remember { mutableStateOf<List<Metadata>?>(null) }
            LaunchedEffect(Unit) {
                catalog = withContext(Dispatchers.IO) { client.sections(server).flatMap { client.items(server, it.key) } }
            }
            Shell("search", onOpened = { opened = it }, search = { SearchPane(catalog, posters, thumbs, { opened = it }) })
        }
        waitFor("Tapez au moins 3 lettres.")
        // The text field is the node with a set-text action; the click gives it focus before
        // typing.
        rule.onNode(hasSetTextAction()).performClick().performTextInput("phare")
        waitFor("2 résultats")
        rule.onNodeWithText("Le Phare 2").performClick()
        assertEquals("102", opened?.ratingKey)
        // Input is appended, so the query becomes "phare zzz", which matches nothing.
        rule.onNode(hasSetTextAction()).performTextInput(" zzz")
        waitFor("Aucun résultat.")
    }

    @Test
    fun settingsAreSavedAndReadBack() {
        // A second server, not owned, that the server chip can switch to.
        val shared = ServerEndpoint("Chez Alice", stubs.sharedMedia.clientIdentifier, stubs.sharedMedia.token, stubs.sharedMedia.baseUrl, false)
        // Emptying the account's invites makes the invitation check report none pending.
        stubs.account.invites.clear()
        var libraries = false
        show {
            // Each value starts from the store, so the pane shows what is saved.
            var settings by remember { mutableStateOf(store.settings()) }
            var index by remember { mutableStateOf(0) }
            var volume by remember { mutableStateOf(store.themeVolume()) }
            Shell("settings", settings = {
                SettingsPane(
                    store = store, client = client, updates = AppUpdate(http), context = ApplicationProvider.getApplicationContext(),
                    onLaunch = {}, settings = settings, onSettings = { settings = it }, servers = listOf(server, shared),
                    serverIndex = index, onServer = { index = it }, themeVolume = volume, onThemeVolume = { volume = it },
                    notice = "", updateStatus = "", updateProgress = -1f, updateDetail = "", serverNote = null,
                    onInvites = {}, onLibraries = { libraries = true }, onSignOut = {}, onExit = {},
                    token = stubs.account.accountToken,
                )
            })
        }
        rule.onNodeWithText("Langue audio par défaut : fr").performClick()
        // A second tap on the same chip acts on the value it now shows.
        rule.onNodeWithText("Langue audio par défaut : en").performClick()
        // Two taps move the value from fr to en to de.
        rule.onNodeWithText("Langue audio par défaut : de").assertExists()
        // One tap on Automatique stores the mode "on" and turns compat on.
        rule.onNodeWithText("Mode compatible : Automatique").performClick()
        assertEquals("de", store.settings().audioLanguage)
        assertEquals("on", store.settings().compatMode)
        assertTrue(store.settings().compat)
        rule.onNodeWithText("Thème : Classique").performClick()
        assertEquals("neon", store.theme())
        // ThemeMode.neon is global state; the last line of the test resets it for other tests.
        assertTrue(ThemeMode.neon)
        rule.onNodeWithText("Bibliothèques affichées").performClick()
        assertTrue(libraries)
        // The settings column is the scrollable node; rows further down are scrolled to before
        // they are clicked.
        val list = rule.onNode(hasScrollToNodeAction())
        list.performScrollToNode(hasText("Volume du générique : 20 %"))
        rule.onNodeWithText("Volume du générique : 20 %").performClick()
        rule.onNodeWithText("30 %").performClick()
        assertEquals(30, store.themeVolume())
        list.performScrollToNode(hasText("Serveur : Maison"))
        rule.onNodeWithText("Serveur : Maison").performClick()
        rule.onNodeWithText("Serveur : Chez Alice").assertExists()
        // The shared server is at index 1 of the list passed to the pane.
        assertEquals(1, store.activeServerIndex())
        list.performScrollToNode(hasText("Mise à jour : 1.5.4"))
        rule.onNodeWithText("Mise à jour : 1.5.4").performClick()
        waitFor("Version 1.6.0 proposée")
        list.performScrollToNode(hasText("Annuler"))
        rule.onNodeWithText("Annuler").performClick()
        waitFor("Mise à jour annulée")
        list.performScrollToNode(hasText("Vérifier les invitations"))
        rule.onNodeWithText("Vérifier les invitations").performClick()
        waitFor("Aucune invitation en attente")
        ThemeMode.neon = false
    }

    @Test
    fun libraryPickerShowsAnUnreachableServerThenSavesTheHiddenLibraries() {
        // Nothing is expected to listen on port 1, so this server's sections fail and the picker
        // reports it unreachable.
        val off = ServerEndpoint("Éteint", "off", "t", "http://127.0.0.1:1", true)
        var closed = false
        show {
            LibraryPicker(
                listOf(off, server), 0, { client.sections(it) }, { store.hiddenLibraries(it.clientIdentifier) },
                { ep, hidden -> store.saveHiddenLibraries(ep.clientIdentifier, hidden) }, { closed = true },
            )
        }
        waitFor("Serveur injoignable")
        rule.onNodeWithText("Serveur : Éteint").performClick()
        waitFor("Séries")
        rule.onNodeWithText("Films").performClick()
        rule.onNodeWithText("Séries").performClick()
        // Hiding Films and then Séries would hide every library, so the second tap is refused with
        // this message.
        waitFor("Gardez au moins une bibliothèque affichée")
        rule.onNodeWithText("Enregistrer").performClick()
        assertTrue(closed)
        assertEquals(setOf("1"), store.hiddenLibraries(server.clientIdentifier))
    }

    @Test
    fun posterStoreTriesTheUrlsInOrderKeepsImagesOnDiskAndPrunesASection() = runBlocking {
        val item = client.items(server, "1").first()
        val urls = listOf(server.uri + "/nothing?X-Plex-Token=" + server.accessToken) + thumbs(item)
        var got: Bitmap? = null
        posters.load(item.ratingKey, item.thumb, urls) { got = it }
        assertNotNull(got)
        // A new store on the same directory finds it on disk; another path for the key is another image.
        assertNotNull(PosterStore(cache, http).peek(item.ratingKey, item.thumb))
        assertNull(PosterStore(cache, http).peek(item.ratingKey, "/other"))
        var failed: Bitmap? = got
        // With only a failing URL, the callback receives null, which overwrites the non-null
        // starting value.
        posters.load("x", "/x", listOf(server.uri + "/nothing")) { failed = it }
        assertNull(failed)
        // The set is the keys to keep in section "1"; the second call drops the item, so its file
        // is pruned.
        posters.syncSection("1", setOf(item.ratingKey, "999"))
        posters.syncSection("1", setOf("999"))
        assertNull(PosterStore(cache, http).peek(item.ratingKey, item.thumb))
        // Pruning removes image files but leaves the posters subdirectory in place.
        assertTrue(File(cache, "posters").isDirectory)
    }
}
