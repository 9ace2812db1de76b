/*
 * Checks how MpvCommand turns arguments into nodes. of gives a positional array, and named gives a
 * dict whose "name" key holds the command. build drops trailing nulls and rejects a null with a
 * value after it. buildNamed stays positional unless a skipped argument leaves a gap.
 */
package io.github.solrivo.libmpvkt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class MpvCommandTest {
    private fun str(s: String) = MpvNode.Str(s)

    @Test
    fun ofIsPositionalAndNamedLeavesNullsOut() {
        assertEquals(MpvNode.Arr(listOf(str("loadfile"), str("a.mkv"))), MpvCommand.of("loadfile", "a.mkv").toNode())
        // The null flags entry is left out of the dict entirely, not stored as a null node.
        assertEquals(
            MpvNode.Dict(mapOf("name" to str("seek"), "target" to MpvNode.Int64(5))),
            MpvCommand.named("seek", "target" to 5, "flags" to null).toNode(),
        )
    }

    @Test
    fun buildDropsTrailingNullsAndRejectsANullInTheMiddle() {
        assertEquals(
            listOf(str("seek"), MpvNode.Dbl(1.5), str("relative")),
            MpvCommand.build("seek", 1.5, SeekMode.Relative, null, null).args,
        )
        // A null followed by a value cannot be dropped without shifting the later positions, so
        // build throws.
        assertThrows(IllegalArgumentException::class.java) { MpvCommand.build("sub-add", null, "select") }
    }

    @Test
    fun buildNamedIsPositionalWithoutAGapAndNamedWithOne() {
        // Only the trailing argument is null here, so buildNamed stays positional.
        assertEquals(
            listOf(str("seek"), MpvNode.Int64(5)),
            MpvCommand.buildNamed("seek", "target" to 5, "flags" to null).args,
        )
        // With only url and lang given, subAdd leaves unset arguments between them, so the command
        // comes out as the named dict.
        assertEquals(
            MpvNode.Dict(mapOf("name" to str("sub-add"), "url" to str("s.srt"), "lang" to str("fr"))),
            MpvCommands.subAdd("s.srt", lang = "fr").toNode(),
        )
    }
}
