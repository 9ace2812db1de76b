/*
 * Checks how PrerollPlanner parses a preroll preference into a mode and picks clips through an
 * injected index function, orders the queue before the film, and decides from audience, view count
 * and resume offset whether prerolls play.
 */
package tv.soldefen.plex.preroll

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PrerollPlannerTest {
    @Test
    fun preferenceParsesIntoModesAndPicksOneClipPerStage() {
        // Only separators and blanks parse to null.
        assertNull(PrerollPlanner.parse(" , "))
        val seq = PrerollPlanner.parse("/a.mp4, /b.mp4")!!
        assertEquals(PrerollMode.SEQUENTIAL, seq.mode)
        assertEquals(listOf("/a.mp4", "/b.mp4"), PrerollPlanner.select(seq))
        val random = PrerollPlanner.parse("/a.mp4;/b.mp4;/c.mp4")!!
        assertEquals(PrerollMode.RANDOM, random.mode)
        // The picker's 2 is used as an index, so the third clip, /c.mp4, is chosen.
        assertEquals(listOf("/c.mp4"), PrerollPlanner.select(random) { 2 })
        val staged = PrerollPlanner.parse("/a;/b,/c")!!
        assertEquals(PrerollMode.STAGED, staged.mode)
        // With "/a;/b" and "/c" as the stages, the picker it - 1 yields /b from the first and /c
        // from the second.
        assertEquals(listOf("/b", "/c"), PrerollPlanner.select(staged) { it - 1 })
    }

    @Test
    fun queuePutsBonusesAndTrailersBeforeTheFilm() {
        val q = PrerollPlanner.queue(listOf("p"), listOf("t1", "t2", "t3"), "f", trailerCount = 2)
        assertEquals(listOf("Bonus 1", "Bande-annonce 1", "Bande-annonce 2", "Film"), q.map { it.label })
        assertEquals(ClipKind.FEATURE, q.last().kind)
        // A negative trailer count with no prerolls leaves only the film.
        assertEquals(listOf("f"), PrerollPlanner.queue(emptyList(), listOf("t"), "f", -1).map { it.sourceId })
    }

    @Test
    fun audienceAndResumeDecideWhetherBonusesPlay() {
        val unwatched = PrerollPlanner.audience(" Yes ")
        assertEquals(PrerollAudience.UNWATCHED, unwatched)
        assertEquals(PrerollAudience.ALL, PrerollPlanner.audience(null))
        assertTrue(PrerollPlanner.allowed(unwatched, viewCount = 0, viewOffsetMs = 0))
        assertFalse(PrerollPlanner.allowed(unwatched, viewCount = 1, viewOffsetMs = 0))
        // A resume offset of 5 000 ms blocks prerolls even for ALL.
        assertFalse(PrerollPlanner.allowed(PrerollAudience.ALL, viewCount = 0, viewOffsetMs = 5_000))
        assertTrue(PrerollPlanner.isLocalFile("C:/Trailers/a.mp4"))
        assertFalse(PrerollPlanner.isLocalFile("12345"))
    }
}
