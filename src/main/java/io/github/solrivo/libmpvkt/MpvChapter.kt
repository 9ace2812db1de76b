package io.github.solrivo.libmpvkt

/**
 * A chapter marker in the current media: its title (if any) and its start time,
 * in seconds from the beginning of the file.
 */
public data class MpvChapter(
    /** Title of the chapter, or null if the chapter has no title. */
    val title: String?,

    /** Start time of the chapter, in seconds from the beginning of the file. */
    val timeSeconds: Double,
) {
    public object Codec : MpvCodec<MpvChapter> {
        override fun encode(value: MpvChapter): MpvNode = MpvNode.Dict(buildMap {
            // A null title leaves the key out, so decode reads it back as null.
            value.title?.let { put("title", MpvNode.Str(it)) }
            put("time", MpvNode.Dbl(value.timeSeconds))
        })

        override fun decode(node: MpvNode): MpvChapter {
            // Only a dict node decodes as a chapter; anything else is reported via mismatch.
            val d = asMap(node) ?: mismatch("a chapter", node)
            return MpvChapter(
                title = d["title"]?.let(::asString),
                timeSeconds = d["time"]?.let(::asDouble) ?: 0.0,
            )
        }
    }

    public object ListCodec : MpvCodec<List<MpvChapter>> {
        override fun encode(value: List<MpvChapter>): MpvNode = MpvNode.Arr(value.map { Codec.encode(it) })
        /**
         * Each element is decoded with Codec, so one malformed chapter affects the whole list.
         */
        override fun decode(node: MpvNode): List<MpvChapter> =
            asList(node)?.map { Codec.decode(it) } ?: mismatch("a chapter list", node)
    }
}
