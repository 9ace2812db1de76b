package tv.soldefen

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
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

    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun await(text: String) = rule.waitUntil(20_000) { has(text) }
    private fun click(text: String) {
        await(text)
        rule.onAllNodesWithText(text, substring = true).onFirst().performClick()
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
}
