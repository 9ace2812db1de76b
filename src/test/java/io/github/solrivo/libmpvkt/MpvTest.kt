package io.github.solrivo.libmpvkt

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.solrivo.libmpvkt.compose.rememberMpv
import io.github.solrivo.libmpvkt.stream.MpvStream
import io.github.solrivo.libmpvkt.view.MpvOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer

@RunWith(AndroidJUnit4::class)
class MpvTest {
    /**
     * Its four tracks, one video, two audio and one subtitle, are what the track assertions below
     * expect.
     */
    private val clip = File(javaClass.getResource("/mpv/clip.mkv")!!.toURI())

    /**
     * getOrThrow turns a failed initialize into a test failure before any command is sent.
     */
    private fun newMpv() = Mpv.create(ApplicationProvider.getApplicationContext<Context>()).apply { initialize().getOrThrow() }

    /** Serves [bytes], at most 1000 per read. */
    private class BytesStream(private val bytes: ByteArray) : MpvStream {
        /**
         * Offset into bytes: read advances it and seek sets it directly.
         */
        private var pos = 0
        override fun size() = bytes.size.toLong()
        override fun isSeekable() = true
        override fun read(into: ByteBuffer): Int {
            if (pos == bytes.size) return 0xDFB9B0BB.toInt()
            // The cap of 1000 makes reads return partly filled buffers, so the clip arrives over
            // many calls.
            val n = minOf(into.remaining(), bytes.size - pos, 1000)
            into.put(bytes, pos, n)
            pos += n
            return n
        }
        /**
         * Returns the requested offset as the new position.
         */
        override fun seek(offset: Long) = offset.also { pos = it.toInt() }
        override fun close() {}
    }

    @Test
    fun rememberedMpvPlaysAFileAndReportsItsTracks() {
        lateinit var mpv: Mpv
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The player is created during composition, so it exists only once the main looper has
        // been idled below.
        activity.setContent { mpv = rememberMpv(MpvOptions(profile = "fast")) }
        shadowOf(Looper.getMainLooper()).idle()

        mpv.command(MpvCommand.build("loadfile", clip.path, LoadFileMode.Replace)).getOrThrow()
        // A playlist-pos of 0 means the loaded file is the first and current entry.
        assertEquals(0L, mpv.get(MpvProperties.playlistPos).getOrThrow())
        val tracks = mpv.get(MpvProperties.trackList).getOrThrow()
        // Ids count per track type, so the video, the first audio and the subtitle all have id 1.
        assertEquals(
            listOf(
                MpvTrack(1, TrackType.Video, null, "mpeg4", isDefault = false, isForced = false),
                MpvTrack(1, TrackType.Audio, "fre", "mp2", isDefault = true, isForced = false),
                MpvTrack(2, TrackType.Audio, "eng", "mp2", isDefault = false, isForced = false),
                MpvTrack(1, TrackType.Sub, "fre", "subrip", isDefault = false, isForced = true),
            ),
            tracks,
        )
        // The track is switched through a set command. Reading aid back checks that
        // TrackSelection.Id survives the round trip.
        mpv.command(MpvCommands.set(MpvProperties.aid, TrackSelection.Id(2))).getOrThrow()
        assertEquals(TrackSelection.Id(2), mpv.get(MpvProperties.aid).getOrThrow())
        // The only entry is playing: there is no next one.
        assertTrue(mpv.command(MpvCommands.playlistNext()) is MpvResult.Err)
    }

    @Test
    fun errorsComeBackAsResults() {
        val uninitialized = Mpv.create(ApplicationProvider.getApplicationContext<Context>())
        // An uninitialized handle does not throw on command. The error sits in the result, and
        // getOrThrow raises it with code -3.
        val error = assertThrows(MpvException::class.java) { uninitialized.command(MpvCommand.of("playlist-next")).getOrThrow() }
        assertEquals(-3, error.code)

        val mpv = newMpv()
        // After close, calls still return a result, here an Err.
        mpv.close()
        assertTrue(mpv.get(MpvProperties.playlistPos) is MpvResult.Err)
    }

    @Test
    fun mpvstreamUrlsAreReadThroughTheProvider() {
        val mpv = newMpv()
        val opened = mutableListOf<String>()
        // The provider receives the whole URI string, which is recorded to check it was asked
        // exactly once.
        mpv.setStreamProvider { uri -> opened += uri; BytesStream(clip.readBytes()) }.getOrThrow()
        mpv.command(MpvCommand.of("loadfile", "mpvstream://feature")).getOrThrow()
        assertEquals(listOf("mpvstream://feature"), opened)
        assertEquals(0L, mpv.get(MpvProperties.playlistPos).getOrThrow())
        // Four tracks show the streamed bytes are read the same as the file path.
        assertEquals(4, mpv.get(MpvProperties.trackList).getOrThrow().size)
    }
}
