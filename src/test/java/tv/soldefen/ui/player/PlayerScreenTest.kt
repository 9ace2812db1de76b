package tv.soldefen.ui.player

import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import tv.soldefen.ui.withHostActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.soldefen.player.AspectMode
import tv.soldefen.player.Engine
import tv.soldefen.player.PlayerKind
import tv.soldefen.plex.preroll.ClipKind
import java.time.Duration
import org.junit.After
import tv.soldefen.player.StreamUrlFactory
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.restartTranscode
import tv.soldefen.selectSubtitle
import tv.soldefen.stubs.MediaServer

/**
 * PlayerScreen as App composes it (inside key(first URL), onExit dropping the queue), playing the
 * media server stand-in's film (direct with Range, or its HLS transcode) and small local files: a
 * 20 s film (h264, French and English AAC, a French SRT), a 2 s bonus and a file that is no media.
 * Robolectric has no decoders, so the player runs on its own clock; the queue, seek, track and
 * state logic run. Track changes reach the stand-in through App's bodies (selectSubtitle,
 * restartTranscode).
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h720dp")
class PlayerScreenTest {
    private val rule = createComposeRule()

    @get:Rule val rules = rule.withHostActivity()

    private val film = javaClass.getResource("/media/film.mkv")!!.toString()
    private val bonus = javaClass.getResource("/media/bonus.mkv")!!.toString()
    private val broken = javaClass.getResource("/media/broken.mkv")!!.toString()
    private val reports = mutableListOf<String>()
    private val calls = mutableListOf<String>()
    private var exited = false
    private var back: (() -> Boolean)? = null

    private val server = MediaServer()
    private var started = false
    private val endpoint by lazy { server.start(); started = true; ServerEndpoint("Maison", server.clientIdentifier, server.token, server.baseUrl, true) }
    private val client = PlexClient(clientId = "player-test")

    @After fun stop() { if (started) server.stop() }

    private var onReport: (String, String, Long, Long) -> Unit = { _, _, _, _ -> }
    private var onSubtitle: suspend (ClipPlay, Int) -> Unit = { _, id -> calls += "sub $id" }
    private var onSync: suspend (ClipPlay, Int, String) -> Unit = { _, id, url -> calls += "sync $id $url" }

    /**
     * The bodies App gives, against the stand-in (App runs them in withContext(Dispatchers.IO); the
     * compose test's effect dispatcher would not bring the player back to the main thread after it).
     */
    private fun wireToServer() {
        onSubtitle = { clip, id -> calls += "sub $id"; selectSubtitle(client, endpoint, clip, id) }
        onSync = { clip, id, url -> calls += "sync $id"; restartTranscode(client, endpoint, clip, id, url) }
    }

    private fun show(vararg queue: ClipPlay) = rule.setContent {
        var clips by remember { mutableStateOf<List<ClipPlay>?>(queue.toList()) }
        val q = clips
        if (q != null) key(q.firstOrNull()?.url) {
            PlayerScreen(
                q, AspectMode.AUTO, Engine.SERVER, PlayerKind.EXO,
                { rk, state, time, total -> reports += "$rk $state $time"; onReport(rk, state, time, total) },
                { exited = true; clips = null },
                { back = it },
                false, {}, "", true,
                { calls += "audio ${it.ratingKey}" },
                onSubtitle,
                onSync,
                { _, audio, sub, _, url -> calls += "reload $audio $sub $url"; false },
            )
        }
    }

    /** Both clocks move: compose's (effects, gestures) and Robolectric's (the player). */
    private fun run(ms: Long, until: () -> Boolean = { false }) {
        var t = 0L
        while (t < ms && !until()) {
            rule.mainClock.advanceTimeBy(200)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(40)
            t += 200
        }
    }

    private fun key(k: Key, times: Int = 1) = repeat(times) { rule.onNode(isFocused()).performKeyInput { pressKey(k) }; run(200) }

    private fun feature() =
        ClipPlay(
            film, "Le film", ClipKind.FEATURE, "42", "", direct = true, audioLanguage = "fr", audioStart = 11, partId = 5,
            audios = listOf(
                AudioChoice(11, "Français", film, current = true, language = "fr"),
                AudioChoice(12, "English", "$broken?audioStreamID=12", language = "en"),
            ),
        )

    /** The stand-in's film 101 (10 s, French and English audio, English embedded and French external subtitles). */
    private fun transcode(audio: Int, mediaIndex: Int = 0, session: String = "a$audio") =
        StreamUrlFactory.transcode(endpoint.uri, "101", endpoint.accessToken, "player-test", session, audio, mediaIndex = mediaIndex)

    private fun served(url: String, direct: Boolean) = ClipPlay(
        url, "Le Phare", ClipKind.FEATURE, "101", "", direct = direct, audioLanguage = "fr", audioStart = 201012, partId = 20101,
        audios = listOf(
            AudioChoice(201012, "Français", transcode(201012), current = true, language = "fr"),
            AudioChoice(201013, "English", transcode(201013), language = "en"),
            AudioChoice(201019, "Deutsch", transcode(201019, mediaIndex = 1), language = "de"),
        ),
        subs = listOf(
            SubChoice(201014, "English", "en", false, "srt", false),
            SubChoice(201015, "Français", "fr", false, "srt", true, client.fileUrl(endpoint, "/library/streams/201015")!!),
        ),
        streamFor = { audio, sub -> StreamUrlFactory.transcode(endpoint.uri, "101", endpoint.accessToken, "player-test", "s$sub", audio, sub) },
    )

    private fun direct() = StreamUrlFactory.direct(endpoint.uri, "/library/parts/20101/1700000000/file.mkv", endpoint.accessToken)

    @Test
    fun playsTheBonusThenTheFilmFromItsStartAndReportsItsStates() {
        onReport = { rk, state, time, total -> client.timeline(endpoint, rk, state, time, total) }
        show(ClipPlay(bonus, "Bande-annonce", ClipKind.TRAILER, "7", ""), served(direct(), true).copy(startMs = 5_000, closeOnEnd = true))
        run(40_000) { exited }
        run(600)
        assertTrue(exited)
        // The bonus reports nothing; the film starts at 15 s, plays, and ends the screen.
        val first = reports.first().split(" ")
        assertEquals(listOf("101", "playing"), first.take(2))
        assertTrue(first[2].toLong() in 5_000..5_500)
        assertTrue(reports.last(), reports.last().matches(Regex("101 stopped (9|10)\\d{3}")))
        // The stand-in's timeline got them: stopped at the end, so the film counts as seen.
        assertEquals("stopped", server.items.getValue("101").state)
        assertEquals(1, server.items.getValue("101").viewCount)
    }

    @Test
    fun remoteKeysAndControlRowPauseHideAndStop() {
        show(feature())
        run(1_000)
        // OK shows the controls (and only that); Play has the focus: OK pauses.
        key(Key.DirectionCenter)
        rule.onNodeWithText("Le film").assertExists()
        key(Key.DirectionCenter)
        assertEquals("42 paused", reports.last().substringBeforeLast(" "))
        // Back (key, or the shell's handler) hides the controls first.
        key(Key.Back)
        rule.onNodeWithText("Le film").assertDoesNotExist()
        assertEquals(false, back!!())
        key(Key.DirectionCenter)
        assertEquals(true, back!!())
        key(Key.DirectionCenter)
        // Play → +10 → +30 → ST → FR → Info → Skip → Stop.
        key(Key.DirectionRight, 7)
        key(Key.DirectionCenter)
        run(400)
        assertTrue(exited)
        assertTrue(reports.last().startsWith("42 stopped"))
    }

    @Test
    fun backWithHiddenControlsLeaves() {
        show(feature())
        run(1_000)
        key(Key.Back)
        assertTrue(exited)
    }

    private fun holdFrAndChoose(label: String, tag: String) {
        key(Key.DirectionCenter)
        rule.onNodeWithText(tag).performTouchInput { longClick() }
        run(400)
        rule.onNodeWithText(label).performTouchInput { click() }
        run(400)
    }

    private fun switching() = rule.onAllNodesWithText("en cours", substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun audioChangesGoThroughTheServerAndAFailedOneIsRolledBack() {
        wireToServer()
        show(served(transcode(201012), false))
        run(60_000) { reports.isNotEmpty() }
        // The rebuild is refused, so the new transcode is asked of the server and played; once it
        // plays, the change is done.
        holdFrAndChoose("English", "FR")
        assertTrue(switching())
        run(40_000) { server.items.getValue("101").audio == 201013L && !switching() }
        assertEquals(201013L, server.items.getValue("101").audio)
        assertEquals(listOf("reload 201013 0 ${transcode(201012)}", "sync 201013"), calls)
        // A stream the server refuses: the previous audio is set again and played.
        calls.clear()
        holdFrAndChoose("Deutsch", "EN")
        run(40_000) { calls.size >= 4 }
        assertEquals(listOf("reload 201019 0 ${transcode(201013)}", "sync 201019", "sync 201013", "sub 0"), calls)
        rule.onNodeWithText("Impossible en transcodant", substring = true).assertExists()
        run(40_000) { reports.last().startsWith("101 playing") }
        assertEquals(201013L, server.items.getValue("101").audio)
        assertEquals(0L, server.items.getValue("101").subtitle)
    }

    @Test
    fun subtitleChoiceReachesTheServerAndIsSelected() {
        wireToServer()
        show(served(direct(), true))
        run(40_000) { reports.isNotEmpty() }
        key(Key.DirectionCenter)
        rule.onNodeWithText("ST").performTouchInput { click() }
        run(400)
        // The French subtitle is a file beside the film: the film is reloaded with it.
        rule.onNodeWithText("Français").performTouchInput { click() }
        run(3_000) { server.items.getValue("101").subtitle != 0L }
        assertEquals(listOf("sub 201015"), calls)
        assertEquals(201015L, server.items.getValue("101").subtitle)
        // The info overlay lists it as the selected text track.
        run(2_000)
        key(Key.DirectionCenter)
        key(Key.DirectionRight, 5)
        key(Key.DirectionCenter)
        run(1_000)
        val diag = rule.onNodeWithText("ExoPlayer texte", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        assertTrue(diag, diag.lines().any { it.startsWith("  fr ") && it.endsWith(" SEL") })
    }

    @Test
    fun filmSegmentsTheServerHasNotYetAreAskedAgain() {
        show(served("${endpoint.uri}/video/:/transcode/universal/session/later/base/index.m3u8", false))
        key(Key.DirectionCenter)
        key(Key.DirectionRight, 5)
        key(Key.DirectionCenter)
        run(30_000) { rule.onAllNodesWithText("nouvelle tentative", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("refus HTTP 404 sur /video/:/transcode/universal/session/later/base/index.m3u8", substring = true).assertExists()
        rule.onNodeWithText("après refus 404", substring = true).assertExists()
    }

    @Test
    fun unreadableBonusIsSkippedAndTheFilmPlays() {
        show(ClipPlay(broken, "Bande-annonce", ClipKind.PREROLL, "7", ""), feature())
        run(3_000) { reports.isNotEmpty() }
        rule.onNodeWithText("Bonus non lu, le film continue").assertExists()
        assertEquals("42 playing", reports.first().substringBeforeLast(" "))
    }
}
