package tv.soldefen.ui.player

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.soldefen.player.AspectMode
import tv.soldefen.player.Engine
import tv.soldefen.player.PlayerKind
import tv.soldefen.plex.preroll.ClipKind
import java.time.Duration

/**
 * PlayerScreen as App composes it (inside key(first URL), onExit dropping the queue), playing small
 * local files: a 20 s film (h264, French and English AAC, a French SRT), a 2 s bonus and a file
 * that is no media. Robolectric has no decoders, so the player runs on its own clock; the queue,
 * seek, track and state logic run.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h720dp")
class PlayerScreenTest {
    private val rule = createComposeRule()

    // The compose rule's bare activity is not in the app's manifest: it is registered first.
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(rule)

    private val film = javaClass.getResource("/media/film.mkv")!!.toString()
    private val bonus = javaClass.getResource("/media/bonus.mkv")!!.toString()
    private val broken = javaClass.getResource("/media/broken.mkv")!!.toString()
    private val reports = mutableListOf<String>()
    private val calls = mutableListOf<String>()
    private var exited = false
    private var back: (() -> Boolean)? = null

    private fun show(vararg queue: ClipPlay) = rule.setContent {
        var clips by remember { mutableStateOf<List<ClipPlay>?>(queue.toList()) }
        val q = clips
        if (q != null) key(q.firstOrNull()?.url) {
            PlayerScreen(
                q, AspectMode.AUTO, Engine.SERVER, PlayerKind.EXO,
                { rk, state, time, _ -> reports += "$rk $state $time" },
                { exited = true; clips = null },
                { back = it },
                false, {}, "", true,
                { calls += "audio ${it.ratingKey}" },
                { _, id -> calls += "sub $id" },
                { _, id, url -> calls += "sync $id $url" },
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
            Thread.sleep(5)
            t += 200
        }
    }

    private fun key(k: Key, times: Int = 1) = repeat(times) { rule.onNode(isFocused()).performKeyInput { pressKey(k) }; run(200) }

    private fun feature(url: String = film, start: Long = 0, closeOnEnd: Boolean = false, subs: List<SubChoice> = emptyList()) =
        ClipPlay(
            url, "Le film", ClipKind.FEATURE, "42", "", direct = true, startMs = start, closeOnEnd = closeOnEnd,
            audioLanguage = "fr", audioStart = 11, partId = 5, subs = subs,
            audios = listOf(
                AudioChoice(11, "Français", film, current = true, language = "fr"),
                AudioChoice(12, "English", "$broken?audioStreamID=12", language = "en"),
            ),
        )

    @Test
    fun playsTheBonusThenTheFilmFromItsStartAndReportsItsStates() {
        show(ClipPlay(bonus, "Bande-annonce", ClipKind.TRAILER, "7", ""), feature(start = 15_000, closeOnEnd = true))
        run(40_000) { exited }
        run(600)
        assertTrue(exited)
        // The bonus reports nothing; the film starts at 15 s, plays, and ends the screen.
        val first = reports.first().split(" ")
        assertEquals(listOf("42", "playing"), first.take(2))
        assertTrue(first[2].toLong() in 15_000..15_500)
        assertTrue(reports.last(), reports.last().matches(Regex("42 stopped (19|20)\\d{3}")))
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

    @Test
    fun audioChangeThatFailsOnTheServerPathIsRolledBack() {
        show(feature())
        run(2_000)
        rule.onNodeWithText("FR").assertDoesNotExist()
        key(Key.DirectionCenter)
        rule.onNodeWithText("FR").performTouchInput { longClick() }
        run(400)
        rule.onNodeWithText("English").performTouchInput { click() }
        run(3_000) { calls.size >= 4 }
        // The rebuild is refused, so the stream is relaunched on its own and reported; the new
        // stream fails, so the previous audio is restored on the server and in the player.
        assertEquals(listOf("reload 12 0 $film", "sync 12 $film", "sync -1 $broken?audioStreamID=12", "sub 0"), calls)
        rule.onNodeWithText("Impossible en transcodant", substring = true).assertExists()
        run(2_000)
        assertEquals("42 playing", reports.last().substringBeforeLast(" "))
    }

    @Test
    fun subtitleChoiceGoesThroughItsCallbackAndIsSelected() {
        show(feature(subs = listOf(SubChoice(21, "Français", "fr", false, "srt", false))))
        run(2_000)
        key(Key.DirectionCenter)
        rule.onNodeWithText("ST").performTouchInput { click() }
        run(400)
        rule.onNodeWithText("Français").performTouchInput { click() }
        run(400)
        assertEquals(listOf("sub 21"), calls)
        rule.onNodeWithText("Sous-titres : Français").assertExists()
        // The info overlay lists the film's text track as selected.
        key(Key.DirectionCenter)
        key(Key.DirectionRight, 5)
        key(Key.DirectionCenter)
        run(1_000)
        rule.onNodeWithText(" SEL", substring = true).assertExists()
    }

    @Test
    fun unreadableBonusIsSkippedAndTheFilmPlays() {
        show(ClipPlay(broken, "Bande-annonce", ClipKind.PREROLL, "7", ""), feature())
        run(3_000) { reports.isNotEmpty() }
        rule.onNodeWithText("Bonus non lu, le film continue").assertExists()
        assertEquals("42 playing", reports.first().substringBeforeLast(" "))
    }
}
