/*
 * Runs PlayerScreen with the mpv player on a Robolectric activity, then reads mpv's properties
 * from the MpvView found in the view tree, and the subtitle the media server recorded for the
 * film. play() saves MPV and the direct mpv mode through SessionStore, reads the settings back and
 * composes a two-clip queue, a local trailer then a film from the media server with its audio and
 * subtitle choices. The compose clock moves only through tick() and hold(), and the trailer's end
 * is reached by moving the system clock. Reports, audio choices, exit and the registered back
 * handler are recorded in fields.
 */
package tv.soldefen.ui.player

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.solrivo.libmpvkt.MpvCodec
import io.github.solrivo.libmpvkt.MpvNode
import io.github.solrivo.libmpvkt.MpvProperties
import io.github.solrivo.libmpvkt.MpvProperty
import io.github.solrivo.libmpvkt.TrackSelection
import io.github.solrivo.libmpvkt.getOrNull
import io.github.solrivo.libmpvkt.view.MpvView
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowSystemClock
import tv.soldefen.data.SessionStore
import tv.soldefen.player.AspectMode
import tv.soldefen.player.Engine
import tv.soldefen.player.PlayerKind
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.plex.preroll.ClipKind
import tv.soldefen.selectSubtitle
import tv.soldefen.stubs.MediaServer

/**
 * The mpv screen as PlayerScreen hands it a queue (a trailer, then a film of the media-server
 * stand-in) on the libmpv stand-in; subtitle choices reach the stand-in through App's body
 * (selectSubtitle), audio choices are recorded as App's audio callback gets them.
 */
@RunWith(AndroidJUnit4::class)
class MpvPlayerScreenTest {
    /**
     * Empty: content is set on the activity itself, not through the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    /**
     * Started as the test instance is built and stopped in stop().
     */
    private val media = MediaServer().also { it.start() }
    private val server = ServerEndpoint("Maison", media.clientIdentifier, media.token, media.baseUrl, owned = true)
    private val client = PlexClient(clientId = "test")
    private val film = media.items.getValue("101")
    private val reports = mutableListOf<String>()
    private val audioSent = mutableListOf<ClipPlay>()
    private var exited = false
    /**
     * The back handler the screen registers; null once the screen is gone.
     */
    private var back: (() -> Boolean)? = null
    /**
     * Compose state: setting it false removes PlayerScreen from the composition.
     */
    private var shown by mutableStateOf(true)

    @After fun stop() = media.stop()

    /**
     * Reads any mpv property as text: decoding is the node's toString, used below for vo.
     */
    private fun string(name: String) = MpvProperty(name, object : MpvCodec<String> {
        override fun encode(value: String) = MpvNode.Str(value)
        override fun decode(node: MpvNode) = node.toString()
    })

    /** Plays [trailer, film] with the player kind and mpv profile saved in the settings, past the trailer; returns mpv's view. */
    private fun play(pastTrailer: Boolean = true): MpvView {
        val store = SessionStore(activity)
        // Saved and read back, so the screen gets the settings as the store returns them.
        store.saveSettings(store.settings().copy(player = PlayerKind.MPV, mpvMode = "direct"))
        val settings = store.settings()
        val base = "${media.baseUrl}/library/parts/20101"
        // Stream ids count from p: audio p + 2 and p + 3 (201012, 201013), subtitles p + 4 and p +
        // 5 (201014, 201015).
        val p = 201010
        val queue = listOf(
            ClipPlay(File(javaClass.getResource("/mpv/clip.mkv")!!.toURI()).path, "Bande-annonce", ClipKind.TRAILER, "102", ""),
            ClipPlay(
                "$base/1700000000/file.mkv?X-Plex-Token=stub-server-token", "Le Phare", ClipKind.FEATURE, "101", "",
                audioLanguage = "en", textLanguage = "en", textMode = "full", direct = true, startMs = 4_000, partId = 20101,
                audios = listOf(AudioChoice(p + 2, "Français", "", current = true, language = "fr"), AudioChoice(p + 3, "English", "", language = "en")),
                frStreamId = p + 2,
                subs = listOf(
                    SubChoice(p + 4, "English", "en", false, "srt", false),
                    SubChoice(p + 5, "Français", "fr", false, "srt", true, "${media.baseUrl}/library/streams/${p + 5}?X-Plex-Token=stub-server-token"),
                ),
            ),
        )
        // The compose clock moves only when a test advances it.
        rule.mainClock.autoAdvance = false
        activity.setContent {
            if (shown) PlayerScreen(
                queue, settings.aspect, settings.engine, settings.player,
                { rk, state, _, _ -> reports += "$rk $state" }, { exited = true }, { back = it }, false, {}, settings.mpvMode, false,
                { clip -> audioSent += clip },
                { clip, id -> selectSubtitle(client, server, clip, id) },
                { _, _, _ -> },
            )
        }
        tick()
        val view = activity.window.decorView.find()!!
        // Position 0: the trailer plays first.
        assertEquals(0L, view.mpv!!.get(MpvProperties.playlistPos).getOrNull())
        if (!pastTrailer) return view
        // This moves Robolectric's system clock, separate from the compose clock that tick()
        // advances.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2_100)) // the trailer ends: the film comes next
        tick()
        return view
    }

    private fun tick() {
        rule.mainClock.advanceTimeBy(600)
        rule.waitForIdle()
    }

    /** Holds a control until its list opens (the controls then hide). */
    private fun hold(text: String) {
        // With auto-advance off, the 1 000 ms between down and up makes a long press.
        rule.onNodeWithText(text).performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(1_000)
        rule.onRoot().performTouchInput { up() }
        tick()
    }

    private fun key(k: Key) = rule.onRoot().performKeyInput { pressKey(k) }.also { tick() }

    /**
     * Depth-first search of the view tree for the first MpvView.
     */
    private fun View.find(): MpvView? =
        this as? MpvView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find() } }

    @Test
    fun playsTheQueueWithTheSettingsProfileTheTokenTheStartAndThePreferredTracks() {
        val mpv = play().mpv!!
        // With the direct mode saved, vo reads mediacodec_embed.
        assertEquals("mediacodec_embed", mpv.get(string("vo")).getOrNull())
        // The server token reaches mpv as a header as well as in the URL.
        assertEquals(listOf("X-Plex-Token: stub-server-token"), mpv.get(MpvProperties.httpHeaderFields).getOrNull())
        assertEquals(1L, mpv.get(MpvProperties.playlistPos).getOrNull())
        // At least 4.0 s: the film's startMs of 4 000.
        assertTrue(mpv.get(MpvProperties.timePos).getOrNull()!! >= 4.0)
        // English audio (the file's second audio track) and the embedded English subtitle, from the file's tracks.
        assertEquals(TrackSelection.Id(2), mpv.get(MpvProperties.aid).getOrNull())
        assertEquals(TrackSelection.Id(1), mpv.get(MpvProperties.sid).getOrNull())
        // One playing report for the film and none for the trailer.
        assertEquals(listOf("101 playing"), reports)
    }

    @Test
    fun stCyclesTheSubtitlesAndEachChoiceReachesTheServer() {
        val mpv = play().mpv!!
        // Center shows the controls.
        key(Key.DirectionCenter)
        rule.onNodeWithText("ST").performClick()
        tick()
        rule.onNodeWithText("Sous-titres : English").assertExists()
        // The first press picks English, p + 4 = 201014, and the server records it.
        assertEquals(201014L, film.subtitle)
        rule.onNodeWithText("ST").performClick()
        tick()
        // The French subtitle is the server's external file: added to mpv and selected.
        assertEquals(TrackSelection.Id(2), mpv.get(MpvProperties.sid).getOrNull())
        assertEquals(201015L, film.subtitle)
        rule.onNodeWithText("ST").performClick()
        tick()
        // The third press turns subtitles off; the server gets 0.
        assertEquals(TrackSelection.No, mpv.get(MpvProperties.sid).getOrNull())
        assertEquals(0L, film.subtitle)
    }

    @Test
    fun anAudioTrackFromTheListReachesTheHostAndFrForcesFrench() {
        val mpv = play().mpv!!
        key(Key.DirectionCenter)
        // Holding EN opens the audio list.
        hold("EN")
        rule.onNodeWithText("Français", substring = true).performClick()
        tick()
        assertEquals(TrackSelection.Id(1), mpv.get(MpvProperties.aid).getOrNull())
        // Each choice reaches the audio callback: French is p + 2 = 201012.
        assertEquals(201012, audioSent.last().audioStart)
        key(Key.DirectionCenter)
        hold("FR")
        rule.onNodeWithText("English").performClick()
        tick()
        assertEquals(TrackSelection.Id(2), mpv.get(MpvProperties.aid).getOrNull())
        assertEquals(201013, audioSent.last().audioStart)
        key(Key.DirectionCenter)
        // A short press on EN, with English playing, switches to French.
        rule.onNodeWithText("EN").performClick()
        tick()
        assertEquals(TrackSelection.Id(1), mpv.get(MpvProperties.aid).getOrNull())
        rule.onNodeWithText("Audio : français").assertExists()
        rule.onNodeWithText("FR").assertExists()
        // Three choices, three callbacks: the list twice and the button once.
        assertEquals(3, audioSent.size)
    }

    @Test
    fun onATrailerStAndFrSayWhyNothingChanges() {
        // Stays on the trailer, which has no subtitle or audio choices.
        play(pastTrailer = false)
        key(Key.DirectionCenter)
        rule.onNodeWithText("ST").performClick()
        tick()
        rule.onNodeWithText("Aucun sous-titre disponible").assertExists()
        rule.onNodeWithText("FR").performClick()
        tick()
        rule.onNodeWithText("Le bouton FR agit pendant le film").assertExists()
        assertEquals(emptyList<ClipPlay>(), audioSent)
    }

    @Test
    fun keysSeekHideTheControlsAndLeaveWithAStoppedReport() {
        val mpv = play().mpv!!
        key(Key.DirectionLeft)
        // Left seeks back from the 4 s start to under 1 s.
        assertTrue(mpv.get(MpvProperties.timePos).getOrNull()!! < 1.0)
        key(Key.DirectionCenter)
        // With the controls showing, the handler consumes Back once and then lets it through.
        assertTrue(back!!())
        assertEquals(false, back!!())
        key(Key.DirectionCenter)
        key(Key.Back)
        // The first Back only hides the controls.
        assertEquals(false, exited)
        key(Key.Back)
        assertTrue(exited)
        shown = false
        tick()
        // Removing the screen adds the stopped report and clears the back handler.
        assertEquals(listOf("101 playing", "101 stopped"), reports)
        assertEquals(null, back)
    }
}
