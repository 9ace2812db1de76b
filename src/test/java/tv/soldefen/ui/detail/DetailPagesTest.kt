/*
 * Composes MovieDetailScreen and SeriesScreen with recording callbacks against Stubs started once
 * for the class, with the OutsideHosts property set to the stubs' hosts. Plays, trailers and close
 * calls land in plain lists and a counter that the tests assert after clicking through the pages;
 * back() sends Back through the activity so the pages' own back handling runs. Because the stubs
 * are shared, every test first resets view counts, offsets and last-viewed times on all items, and
 * tests that change a view count wait for the server's copy to change.
 */
package tv.soldefen.ui.detail

import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.nio.file.Files
import okhttp3.OkHttpClient
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import tv.soldefen.ui.withHostActivity
import org.robolectric.annotation.Config
import tv.soldefen.common.OutsideHosts
import tv.soldefen.player.PlaybackSettings
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.stubs.Stubs
import tv.soldefen.ui.shell.PosterStore

/** The detail pages as App composes them, against the media-server and people-service stand-ins. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class DetailPagesTest {
    /**
     * An Android rule, so back() can reach the activity.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules = compose.withHostActivity()

    private val client = PlexClient(clientId = "detail-test")
    /**
     * A getter: each read builds the endpoint from the stubs assigned in start().
     */
    private val server get() = ServerEndpoint("Maison", stubs.media.clientIdentifier, stubs.media.token, stubs.media.baseUrl, true)
    /**
     * Lazy, so the temporary poster directory is made only when a page first uses it.
     */
    private val posters by lazy { PosterStore(Files.createTempDirectory("posters").toFile(), OkHttpClient()) }
    /**
     * English audio and French subtitles: the first play asserts en and subtitle p + 5 as its
     * defaults.
     */
    private val settings = PlaybackSettings(audioLanguage = "en", subtitleLanguage = "fr")

    /**
     * streams is the total stream count on the movie page, the media count on the episode page and
     * 0 from the show page's play action.
     */
    private data class Play(val key: String, val streams: Int, val resolution: String, val audio: String, val subtitle: String, val resume: Boolean)

    private val plays = mutableListOf<Play>()
    private val trailers = mutableListOf<String>()
    private var closed = 0

    private fun showText(text: String, substring: Boolean = false) {
        // Waits up to 15 s for any node with the text, or containing it when substring is true.
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /** Clicks [text], scrolled into view where the page scrolls (the wide show page doesn't). */
    private fun click(text: String): SemanticsNodeInteraction =
        compose.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()

    /** The remote's Back, down and up, through the activity as a TV delivers it. */
    private fun back() {
        // The page's own focus requests wait a little (the user does too).
        compose.mainClock.advanceTimeBy(500)
        // Key events go to the activity on the UI thread, down before up, as one Back press.
        compose.runOnUiThread {
            compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        compose.waitForIdle()
    }

    /** App's movie call: named tail arguments. */
    private fun movie(item: Metadata, token: String = "") = compose.setContent {
        // Callbacks are positional, the rest named; the play callback records the summed stream
        // count of every part.
        MovieDetailScreen(
            item,
            client,
            server,
            settings,
            { full: Metadata, resolution: String, audio: String, subtitles: String, resume: Boolean ->
                plays += Play(full.ratingKey, full.media.sumOf { m -> m.part.sumOf { it.stream.size } }, resolution, audio, subtitles, resume)
            },
            { full: Metadata -> trailers += full.ratingKey },
            { closed++ },
            "",
            themeVolume = 0.4f,
            posters = posters,
            token = token,
        )
    }

    /** App's show page, season list and episode page (positional call), switched as App does. */
    private fun series(seed: Metadata) = compose.setContent {
        var season by remember { mutableStateOf<Metadata?>(null) }
        var episode by remember { mutableStateOf<Metadata?>(null) }
        // Read once into a local so the branch works on a stable, non-null episode.
        val open = episode
        if (open == null) {
            // Picking a season or an episode only sets state; the show page's play action records
            // its next episode, resuming when its offset is at least 30 000 ms.
            SeriesScreen(seed, season, client, server, posters, { picked: Metadata? -> season = picked }, { picked: Metadata -> episode = picked },
                { _: Metadata, next: Metadata -> plays += Play(next.ratingKey, 0, "", "", "", next.viewOffset >= 30000L) }, { closed++ }, "", 0.4f)
        } else {
            // An episode without its show's key falls back to the seed's key, and its theme to the
            // seed's theme.
            val showKey = open.grandparentRatingKey.ifBlank { seed.ratingKey }
            // The episode page's close resets episode to null, which brings back the show page
            // with its season still chosen.
            MovieDetailScreen(open, client, server, settings,
                { full: Metadata, resolution: String, audio: String, subtitles: String, resume: Boolean ->
                    plays += Play(full.ratingKey, full.media.size, resolution, audio, subtitles, resume)
                },
                { _: Metadata -> }, { episode = null }, "", showKey, open.grandparentTheme.ifBlank { seed.theme }, null, 0.4f, posters, "")
        }
    }

    @Test
    fun moviePagePlaysTheFullItemWithThePickedTracks() {
        // A 4 000 ms offset gives the page a Reprendre action.
        stubs.media.items.getValue("101").viewOffset = 4_000
        movie(Metadata(ratingKey = "101", title = "Le Phare", type = "movie"))
        // The full item arrives: facts from its streams, the pickers with the settings' defaults.
        showText("FR EN", substring = true)
        showText("Un gardien de phare et sa fille pendant l'hiver.")
        // Reprendre and Recommencer play with the default tracks, resume true then false; the
        // trailer goes to its own callback; after Français and Sans, Reprendre plays French audio
        // with subtitles off.
        click("Reprendre")
        click("Recommencer")
        click("Bande-annonce")
        click("Français")
        click("Sans")
        click("Reprendre")
        // The expected subtitle id is p + 5, 201015, written as text as the callback receives it.
        val p = 201010
        assertEquals(
            listOf(
                Play("101", 5, "native", "en", "${p + 5}", true),
                Play("101", 5, "native", "en", "${p + 5}", false),
                Play("101", 5, "native", "fr", "off", true),
            ),
            plays,
        )
        assertEquals(listOf("101"), trailers)
    }

    @Test
    fun showPageOpensSeasonsEpisodesAndTheEpisodePage() {
        series(Metadata(ratingKey = "200", title = "Marées", type = "show"))
        showText("2020   2 saisons   5 épisodes")
        showText("Lire Le coefficient")
        click("Lire Le coefficient")
        // The next-episode action plays 2101 straight from the show page.
        assertEquals("2101", plays.single().key)
        click("Saison 1")
        showText("La digue")
        // Back leaves the season first, then the page.
        back()
        showText("Saisons")
        // No close yet: the first Back only left the season.
        assertEquals(0, closed)
        click("Saison 1")
        showText("Le large")
        click("Le large")
        // The episode page: the show's title and the numbers, the show's cast, no trailer action.
        showText("Marées   S1 · E3")
        showText("DISTRIBUTION")
        assertTrue(gone("Bande-annonce"))
        click("Lecture")
        // 1 is the episode's media count; no resume since freshState cleared the offsets.
        assertEquals(Play("2103", 1, "native", "fr", "off", false), plays.last())
        back()
        showText("Le coefficient")
    }

    @Test
    fun markingWatchedReachesTheServerAndFlipsBack() {
        // The show's five episodes; the first three are season 1 and leaves[1] is La digue, the
        // episode long-pressed below.
        val leaves = listOf("2101", "2102", "2103", "2111", "2112").map { stubs.media.items.getValue(it) }
        leaves.forEach { it.viewCount = 0 }
        series(Metadata(ratingKey = "200", title = "Marées", type = "show"))
        // The page has loaded (its next episode shows), as a person waits for it before marking.
        showText("Lire Le coefficient")
        click("Marquer comme vu")
        showText("Marquer non vu")
        // The server's own view counts must change, not just the page's label.
        compose.waitUntil(10_000) { leaves.all { it.viewCount > 0 } }
        click("Marquer non vu")
        compose.waitUntil(10_000) { leaves.all { it.viewCount == 0 } }
        click("Saison 1")
        showText("La digue")
        // A long press marks an episode, and the next one on the same row unmarks it.
        compose.onNodeWithText("La digue").performTouchInput { longClick() }
        showText("Épisode marqué vu")
        compose.waitUntil(10_000) { leaves[1].viewCount > 0 }
        compose.onNodeWithText("La digue").performTouchInput { longClick() }
        showText("Épisode marqué non vu")
        compose.waitUntil(10_000) { leaves[1].viewCount == 0 }
        // The same on a season row of the show page, whose list was loaded before either press.
        back()
        compose.onNodeWithText("Saison 1").performTouchInput { longClick() }
        showText("Saison marquée vue")
        // Marking the season reaches all three of its episodes.
        compose.waitUntil(10_000) { leaves.take(3).all { it.viewCount > 0 } }
        compose.onNodeWithText("Saison 1").performTouchInput { longClick() }
        showText("Saison marquée non vue")
        compose.waitUntil(10_000) { leaves.take(3).all { it.viewCount == 0 } }
    }

    @Test
    fun actorPopupShowsBiographyAndWorksAndBackClosesPopupsFirst() {
        // The account token lets the popup load the biography and main works.
        movie(Metadata(ratingKey = "101", title = "Le Phare", type = "movie"), token = stubs.account.accountToken)
        showText("DISTRIBUTION")
        openFirstFace()
        showText("Marion Duclos, née à Brest", substring = true)
        showText("ŒUVRES PRINCIPALES")
        showText("Le Phare 2")
        back()
        // Back closes the actor popup without closing the page.
        assertTrue(gone("BIOGRAPHIE"))
        click("Un gardien de phare et sa fille pendant l'hiver.")
        showText("RÉSUMÉ")
        back()
        assertTrue(gone("RÉSUMÉ"))
        assertEquals(0, closed)
        back()
        // Only the third Back, with no popup open, closes the page.
        assertEquals(1, closed)
    }

    @Test
    fun actorPopupFallsBackToTheLibraryWithoutTheAccount() {
        // No token: the popup falls back to titles from the library.
        movie(Metadata(ratingKey = "101", title = "Le Phare", type = "movie"))
        showText("DISTRIBUTION")
        openFirstFace()
        showText("DANS VOTRE BIBLIOTHÈQUE")
        showText("Biographie indisponible pour cet acteur.")
        showText("Marées")
    }

    @Test
    fun pagesKeepTheirSeedWhenTheServerFails() {
        // Both pages side by side, seeded with keys the server fails on.
        compose.setContent {
            Row {
                Box(Modifier.weight(1f)) {
                    MovieDetailScreen(Metadata(ratingKey = "999", title = "Introuvable", type = "movie", summary = "Résumé local."),
                        client, server, settings, { _, _, _, _, _ -> plays += Play("", 0, "", "", "", false) }, {}, {}, posters = posters)
                }
                Box(Modifier.weight(1f)) {
                    SeriesScreen(Metadata(ratingKey = "998", title = "Série perdue", type = "show"), null, client, server, posters,
                        {}, {}, { _, _ -> plays += Play("", 0, "", "", "", false) }, {})
                }
            }
        }
        showText("Introuvable")
        showText("Résumé local.")
        showText("Série perdue")
        showText("Lire")
        // Lire shows from the seed but plays nothing.
        click("Lire")
        assertTrue(plays.isEmpty())
    }

    /**
     * Runs before each test, since the stubs and their items outlive it.
     */
    @Before
    fun freshState() = stubs.media.items.values.forEach { it.viewCount = 0; it.viewOffset = 0; it.lastViewedAt = 0 }

    private fun openFirstFace() {
        // The first clickable node whose parent can scroll to an index: the first entry of the
        // cast row.
        val face = compose.onAllNodes(hasClickAction() and hasParent(hasScrollToIndexAction()))[0]
        face.performScrollTo().performClick()
        showText("BIOGRAPHIE")
    }

    companion object {
        /**
         * Shared by all tests of the class.
         */
        private lateinit var stubs: Stubs

        @BeforeClass @JvmStatic
        fun start() {
            stubs = Stubs.start()
            // Routes the outside hosts to the stubs for the whole class.
            System.setProperty(OutsideHosts.PROPERTY, stubs.hosts)
        }

        @AfterClass @JvmStatic
        fun stop() {
            stubs.stop()
            System.clearProperty(OutsideHosts.PROPERTY)
        }
    }
}
