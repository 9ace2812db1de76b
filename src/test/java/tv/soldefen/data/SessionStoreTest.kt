/*
 * Checks what SessionStore keeps on Android storage under Robolectric. Settings read back exactly
 * as saved. Learned compatibility titles count only while compatMode is "auto". clearSession
 * removes the token and server list but keeps the client id and per-show choices.
 */
package tv.soldefen.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import tv.soldefen.player.AspectMode
import tv.soldefen.player.Engine
import tv.soldefen.player.PlayerKind
import tv.soldefen.plex.model.ServerEndpoint

@RunWith(AndroidJUnit4::class)
class SessionStoreTest {
    private val store = SessionStore(ApplicationProvider.getApplicationContext())

    @Test
    fun settingsAreSavedAndReadBackAndLearnedTitlesLiveOnlyInAutoMode() {
        val wanted = store.settings().copy(audioLanguage = "en", subtitleLanguage = "fr",
            player = PlayerKind.MPV, compatMode = "auto", formatFix = false,
            aspect = AspectMode.R4_3, engine = Engine.SERVER, trailerCount = 2, mpvMode = "normal")
        // Saved first, so learnCompat below adds to this stored state.
        store.saveSettings(wanted)
        store.learnCompat("42")
        // An empty id is ignored, so only "42" ends up in compatTitles.
        store.learnCompat("")
        assertEquals(wanted.copy(compatTitles = setOf("42")), store.settings())
        // With compatMode "on", compat is true regardless of title, and the learned set reads back
        // empty.
        store.saveSettings(wanted.copy(compatMode = "on"))
        val forced = store.settings()
        assertTrue(forced.compat)
        assertEquals(emptySet<String>(), forced.compatTitles)
    }

    @Test
    fun perShowChoiceAndSessionSurviveOnlyWhatTheyShould() {
        store.saveSeriesChoice("show1", SeriesChoice("en", "fr", true))
        assertEquals(SeriesChoice("en", "fr", true), store.seriesChoice("show1"))
        // A show with nothing saved gives null, not a default choice.
        assertNull(store.seriesChoice("show2"))
        store.saveThemeVolume(80)
        assertEquals(50, store.themeVolume())
        // Read before clearSession so the value can be compared after it; the id must not change.
        val id = store.clientId()
        store.saveToken("tok")
        store.saveServers(listOf(ServerEndpoint("S", "cid", "at", "http://h", true)), 0)
        store.clearSession()
        assertNull(store.token())
        assertEquals(emptyList<ServerEndpoint>(), store.servers())
        assertEquals(id, store.clientId())
        // A per-show choice outlives sign-out.
        assertEquals(SeriesChoice("en", "fr", true), store.seriesChoice("show1"))
    }
}
