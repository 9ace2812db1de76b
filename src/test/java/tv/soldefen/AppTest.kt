package tv.soldefen

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.soldefen.common.OutsideHosts
import tv.soldefen.data.SessionStore
import tv.soldefen.stubs.AccountService
import tv.soldefen.stubs.LibraryData
import tv.soldefen.stubs.MediaServer
import tv.soldefen.stubs.Stubs

/** The start and App's jobs through MainActivity, against the stand-ins of stubs/. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land")
class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var stubs: Stubs
    private val store by lazy { SessionStore(ApplicationProvider.getApplicationContext()) }
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun start() {
        stubs = Stubs.start()
        // The release feed is pointed at a closed port, so no update offer covers the screens here.
        point(stubs.account.baseUrl)
    }

    @After fun stop() {
        scenario?.close()
        stubs.stop()
    }

    private fun point(account: String) =
        System.setProperty(OutsideHosts.PROPERTY, "plex.tv=$account,api.github.com=http://127.0.0.1:1")

    private fun launch(token: String? = stubs.account.accountToken) {
        scenario?.close()
        if (token != null) store.saveToken(token)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun count(text: String, part: Boolean = true) = rule.onAllNodesWithText(text, substring = part).fetchSemanticsNodes().size
    private fun await(text: String, part: Boolean = true) = until { count(text, part) > 0 }
    private fun click(text: String, part: Boolean = true) {
        await(text, part)
        rule.onAllNodesWithText(text, substring = part).onFirst().performClick()
    }
    // The main looper is run at each look, so what App posts there (runOnUi) is applied.
    private fun until(check: () -> Boolean) = try {
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); check() }
    } catch (e: Throwable) {
        println(rule.onRoot(useUnmergedTree = true).printToString()); throw e
    }
    private fun scrollTo(text: String) {
        await("Langue audio")
        val list = rule.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Langue audio", true))).fetchSemanticsNode().id
        rule.onNode(SemanticsMatcher("settings list") { it.id == list }).performScrollToNode(hasText(text, true))
    }
    /** Both clocks move, compose's and Robolectric's (the player's), until [done]. */
    private fun play(done: () -> Boolean) {
        repeat(300) {
            if (done()) return
            rule.mainClock.advanceTimeBy(200)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(40)
        }
        assertTrue(done())
    }
    private fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test fun startSignsInThenBootsToTheShell() {
        launch(token = null)
        await("Connexion au compte")
        rule.waitUntil(20_000) { stubs.account.pins.isNotEmpty() }
        // The person links the PIN shown, as on the account's link page.
        stubs.account.linkPin(stubs.account.pins.last().code)
        await("Séries")
        await("Films - Derniers ajouts")
        assertEquals(stubs.account.accountToken, store.token())
        assertEquals(listOf("Maison"), store.servers().map { it.name })
    }

    @Test fun bootSaysWhenThereIsNoServerNoLibraryOrNoAnswer() {
        fun account(server: AccountService.StubServer) = AccountService(server).also { point(it.start()) }
        account(AccountService.StubServer("Vide", "none", "", "http://127.0.0.1:1"))
        launch()
        await("Aucun serveur")
        val empty = File.createTempFile("library", ".json").apply { writeText("""{"sections":[],"people":[],"items":[]}""") }
        val bare = MediaServer(library = LibraryData(empty)).also { it.start() }
        account(AccountService.StubServer("Nue", bare.clientIdentifier, bare.token, bare.baseUrl))
        launch()
        await("Aucune bibliothèque disponible sur Nue")
        bare.stop()
        account(AccountService.StubServer("Loin", "far", "t", "http://127.0.0.1:1"))
        launch()
        await("injoignable")
    }

    @Test fun aMoviePlaysToItsEndAndTheServerHasItSeen() {
        launch()
        click("Le Phare", part = false)
        click("Lecture")
        val phare = stubs.media.items.getValue("101")
        // The film plays to its end: "playing", then "stopped" at the end reach the stand-in's
        // timeline, which counts it seen, and the player gives way to the page again.
        play { phare.viewCount > 0 }
        assertEquals("stopped", phare.state)
        await("Lecture")
    }

    @Test fun aTitleWithNothingPlayableSaysSo() {
        val library = File.createTempFile("library", ".json").apply {
            writeText("""{"sections":[{"key":"1","title":"Films","type":"movie"}],"people":[],
                "items":[{"ratingKey":"x1","section":"1","type":"movie","title":"Sans fichier","added":1,"file":""}]}""")
        }
        val bare = MediaServer(library = LibraryData(library)).also { it.start() }
        point(AccountService(AccountService.StubServer("Nue", bare.clientIdentifier, bare.token, bare.baseUrl)).start())
        launch()
        click("Sans fichier", part = false)
        click("Lecture")
        await("Aucun fichier lisible")
        bare.stop()
    }

    @Test fun anEpisodePlaysAndTheShowKeepsItsChoice() {
        launch()
        click("Séries", part = false)
        click("Bibliothèque")
        click("Marées")
        click("Lire Le coefficient")
        // The show keeps the audio and subtitles chosen for its next episodes.
        until { store.seriesChoice("200") != null }
        until { count("Lire Le coefficient") == 0 }
        // At the end of the first episode the next one, chained in the queue, plays on.
        val next = stubs.media.items.getValue("2102")
        play { next.state == "playing" }
    }

    @Test fun theActiveServerSwitches() {
        val alice = stubs.sharedMedia
        stubs.account.shared += AccountService.StubServer("Chez Alice", alice.clientIdentifier, alice.token, alice.baseUrl)
        alice.items.getValue("102").viewOffset = 60_000
        launch()
        click("Paramètres")
        scrollTo("Serveur : Maison")
        click("Serveur : Maison")
        // The shell goes home on the new server, whose name the rail shows.
        await("Chez Alice", part = false)
        assertEquals(1, store.activeServerIndex())
        // Only the shared server has this title under way.
        until { count("Le Phare 2", part = false) == 2 }
    }

    @Test fun signOutAndQuitAreConfirmedAndBackClosesOneLayerPerPress() {
        launch()
        click("Le Phare", part = false)
        await("Lecture")
        back()
        until { count("Lecture") == 0 }
        // Focus came back to the poster: Back takes it to the rail first, then asks to quit.
        back()
        rule.waitForIdle()
        back()
        await("Quitter Soldefen ?")
        back()
        until { count("Quitter Soldefen ?") == 0 }
        click("Paramètres")
        scrollTo("Se déconnecter")
        click("Se déconnecter")
        await("Vous allez être déconnecté de Plex.")
        click("Oui", part = false)
        await("Connexion au compte")
        assertNull(store.token())
        store.saveToken(stubs.account.accountToken)
        launch()
        await("Films - Derniers ajouts")
        back()
        click("Oui", part = false)
        scenario!!.onActivity { assertTrue(it.isFinishing) }
    }
}
