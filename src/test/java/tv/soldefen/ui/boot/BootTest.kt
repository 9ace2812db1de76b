package tv.soldefen.ui.boot

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import tv.soldefen.common.OutsideHosts
import tv.soldefen.plex.PlexClient
import tv.soldefen.stubs.AccountService
import tv.soldefen.ui.withHostActivity
import tv.soldefen.stubs.AccountService.StubServer
import tv.soldefen.stubs.MediaServer

/**
 * The boot: its screen, and server discovery as App's boot runs it (resources, chooseServers, reach,
 * sections) against the stand-ins. App itself is not in the build yet, so its status lines are not shown here.
 */
@RunWith(AndroidJUnit4::class)
class BootTest {
    private val rule = createComposeRule()
    @get:Rule val chain = rule.withHostActivity()
    private val client = PlexClient(clientId = "boot-test")
    private var account: AccountService? = null

    private fun account(server: StubServer): AccountService {
        val a = AccountService(server).also { account = it }
        a.start()
        System.setProperty(OutsideHosts.PROPERTY, "plex.tv=${a.baseUrl}")
        return a
    }

    @After fun stop() {
        account?.stop()
        System.clearProperty(OutsideHosts.PROPERTY)
    }

    @Test fun bootScreenShowsTheProgressItIsGiven() {
        var progress by mutableFloatStateOf(0.04f)
        rule.setContent { BootScreen(progress, "1.5.4") }
        rule.onNodeWithText("Chargement… 4 %").assertExists()
        rule.onNodeWithText("1.5.4").assertExists()
        progress = 1f
        rule.onNodeWithText("Chargement… 100 %").assertExists()
    }

    @Test fun discoveryFindsTheServerAndItsLibraries() {
        val media = MediaServer().apply { start() }
        try {
            val a = account(StubServer("Maison", media.clientIdentifier, media.token, media.baseUrl))
            val found = client.chooseServers(client.resources(a.accountToken))
            assertEquals(listOf("Maison"), found.map { it.name })
            val reached = client.reach(found[0])!!
            assertEquals(media.baseUrl, reached.uri)
            assertEquals(listOf("Films" to "movie", "Séries" to "show"), client.sections(reached).map { it.title to it.type })
            // An address that does not answer gives way to the next one that does.
            assertEquals(media.baseUrl, client.reach(reached.copy(uri = "http://127.0.0.1:1", alternates = listOf(media.baseUrl)))?.uri)
        } finally {
            media.stop()
        }
    }

    @Test fun noUsableServerOrNoAnswer() {
        // A resource without its own token is no server the app can use: the boot's "Aucun serveur".
        val none = account(StubServer("Sans jeton", "stub-none", "", "http://127.0.0.1:1"))
        assertTrue(client.chooseServers(client.resources(none.accountToken)).isEmpty())
        none.stop()

        // An address that never answers: reach gives null, and the sections request fails with the
        // message the boot shows as its status.
        val dead = account(StubServer("Éteint", "stub-dead", "tok", "http://127.0.0.1:1"))
        val found = client.chooseServers(client.resources(dead.accountToken)).single()
        assertNull(client.reach(found))
        try {
            client.sections(found)
            fail("sections of an unreachable server")
        } catch (e: IOException) {
            assertTrue(!e.message.isNullOrBlank())
        }
    }
}
