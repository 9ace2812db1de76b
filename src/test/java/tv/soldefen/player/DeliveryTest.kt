/*
 * Checks how DeliveryPlanner picks direct play or transcoding from the engine, player kind,
 * codecs, a decode test and an ffmpeg flag, and which URLs StreamUrlFactory builds. The plan
 * helper turns a codec set into that decode test, so each case reads as data.
 */
package tv.soldefen.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DeliveryTest {
    private fun plan(engine: Engine, player: PlayerKind, video: String?, audio: String?, decodes: Set<String>, ffmpeg: Boolean) =
        DeliveryPlanner.choose(engine, player, video, audio, { it in decodes }, ffmpeg).delivery

    @Test
    fun plannerPlaysDirectOnlyWhatTheDeviceOrItsSoftwareDecoderTakes() {
        // mpv decodes everything itself.
        assertEquals(Delivery.DIRECT, plan(Engine.TV, PlayerKind.MPV, "vc1", "truehd", emptySet(), false))
        assertEquals(Delivery.DIRECT, plan(Engine.TV, PlayerKind.EXO, "h264", "aac", setOf("h264", "aac"), false))
        // One track the device lacks transcodes the whole stream.
        assertEquals(Delivery.TRANSCODE, plan(Engine.TV, PlayerKind.EXO, "h264", "dts", setOf("h264"), true))
        // A software-free codec goes direct through ffmpeg, but only under the TV engine.
        assertEquals(Delivery.DIRECT, plan(Engine.TV, PlayerKind.EXO, "h264", "opus", setOf("h264"), true))
        // Same tracks and ffmpeg flag as the case above; only the SERVER engine turns opus into a
        // transcode.
        assertEquals(Delivery.TRANSCODE, plan(Engine.SERVER, PlayerKind.EXO, "h264", "opus", setOf("h264"), true))
        // Unknown codecs veto; a missing codec does not.
        assertEquals(Delivery.TRANSCODE, plan(Engine.TV, PlayerKind.EXO, "weird", null, emptySet(), true))
        // No video codec and upper-case PCM_S16LE audio still go direct with an empty decode set,
        // under the TV engine with ffmpeg on.
        assertEquals(Delivery.DIRECT, plan(Engine.TV, PlayerKind.EXO, null, "PCM_S16LE", emptySet(), true))
    }

    @Test
    fun directUrlCarriesTheToken() {
        // The token's + is percent-encoded as %2B, and a relative part path is appended to the
        // base.
        assertEquals("http://h:32400/library/parts/7/file.mkv?X-Plex-Token=a%2Bb",
            StreamUrlFactory.direct("http://h:32400", "/library/parts/7/file.mkv", "a+b"))
        // A part key that is already a full URL keeps its own host and query, so the token joins
        // with & instead of ?.
        assertEquals("http://cdn/x.mp4?s=1&X-Plex-Token=t", StreamUrlFactory.direct("http://h", "http://cdn/x.mp4?s=1", "t"))
    }

    @Test
    fun transcodeUrlSelectsStreamsAndSubtitles() {
        val off = StreamUrlFactory.transcode("http://h", "42", "t", "c", session = "s", audioStreamId = 5, subtitleStreamId = 0)
        assertTrue(off.startsWith("http://h/video/:/transcode/universal/start.m3u8?path=%2Flibrary%2Fmetadata%2F42&"))
        assertTrue("audioStreamID=5" in off && "subtitleStreamID=0" in off && "subtitles=none" in off)
        val burn = StreamUrlFactory.transcode("http://h", "42", "t", "c", subtitleStreamId = 9, burnSubtitles = true, directStream = true)
        assertTrue("subtitles=burn" in burn && "directStream=1" in burn && "X-Plex-Client-Profile-Extra=" in burn)
        val plain = StreamUrlFactory.transcode("http://h", "42", "t", "c", audioStreamId = 0)
        // Unlike a subtitle id of 0, an audio id of 0 writes no audio parameter, and with no
        // subtitle id no subtitle parameter appears at all.
        assertFalse("audioStreamID" in plain || "subtitleStreamID" in plain || "subtitles=" in plain)
    }
}
