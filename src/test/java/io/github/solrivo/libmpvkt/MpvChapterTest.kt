/*
 * Checks the chapter list codec. A list survives encode then decode unchanged, and a Long time
 * decodes to the same Double. A node of the wrong shape makes decode throw
 * IllegalArgumentException.
 */
package io.github.solrivo.libmpvkt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class MpvChapterTest {
    @Test
    fun chapterListRoundTripsAndReadsIntegerTimes() {
        val chapters = listOf(MpvChapter("Intro", 0.0), MpvChapter(null, 93.5))
        assertEquals(chapters, MpvChapter.ListCodec.decode(MpvChapter.ListCodec.encode(chapters)))
        // The time is given as a Long, not a Double, and decode must still yield 120.0.
        val fromMpv = MpvNode.of(listOf(mapOf("title" to "Fin", "time" to 120L)))
        assertEquals(listOf(MpvChapter("Fin", 120.0)), MpvChapter.ListCodec.decode(fromMpv))
    }

    @Test
    fun aMalformedNodeIsAMismatch() {
        assertThrows(IllegalArgumentException::class.java) { MpvChapter.ListCodec.decode(MpvNode.Str("x")) }
        assertThrows(IllegalArgumentException::class.java) {
            // The first entry decodes on its own, with no title. The string after it still fails
            // the whole list.
            MpvChapter.ListCodec.decode(MpvNode.of(listOf(mapOf("time" to 1.0), "not a chapter")))
        }
    }
}
