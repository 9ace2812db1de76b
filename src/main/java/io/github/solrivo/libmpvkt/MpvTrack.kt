/*
 * Converts mpv's track-list node to MpvTrack values and back, and maps the aid/sid values to
 * TrackSelection. Both codecs work through MpvNode. Decoding expects an array of dicts and rejects
 * other shapes through mismatch. Encoding builds the same dict keys through MpvNode.of.
 */
package io.github.solrivo.libmpvkt

/** One entry of mpv's `track-list`. [id] is numbered per [type], from 1. */
public data class MpvTrack(
    val id: Long,
    val type: TrackType,
    val lang: String?,
    val codec: String?,
    val isDefault: Boolean,
    val isForced: Boolean,
) {
    /** Decodes the track list; entries of a type this wrapper does not know are left out. */
    internal object ListCodec : MpvCodec<List<MpvTrack>> {
        /**
         * Null lang or codec keys are filtered out, so the dict omits them rather than holding
         * None nodes; the type goes out as its mpvName string.
         */
        override fun encode(value: List<MpvTrack>): MpvNode = MpvNode.of(value.map {
            mapOf("id" to it.id, "type" to it.type, "lang" to it.lang, "codec" to it.codec,
                "default" to it.isDefault, "forced" to it.isForced).filterValues { v -> v != null }
        })

        override fun decode(node: MpvNode): List<MpvTrack> = (asList(node) ?: mismatch("a track list", node)).mapNotNull {
            val d = asMap(it) ?: mismatch("a track", it)
            // A track whose type is missing or not video, audio or sub maps to null and is
            // skipped; for example, type "foo" drops that entry.
            val type = TrackType.entries.find { t -> t.mpvName == d["type"]?.let(::asString) } ?: return@mapNotNull null
            MpvTrack(
                id = (d["id"] as? MpvNode.Int64)?.value ?: mismatch("a track id", it),
                type = type,
                lang = d["lang"]?.let(::asString),
                codec = d["codec"]?.let(::asString),
                isDefault = (d["default"] as? MpvNode.Flag)?.value == true,
                isForced = (d["forced"] as? MpvNode.Flag)?.value == true,
            )
        }
    }
}

public enum class TrackType(override val mpvName: String) : MpvChoice { Video("video"), Audio("audio"), Sub("sub") }

/** The value of `aid`/`sid`: a track by id, or none. */
public sealed class TrackSelection {
    public data class Id(val id: Long) : TrackSelection()
    public data object No : TrackSelection()

    internal object Codec : MpvCodec<TrackSelection> {
        override fun encode(value: TrackSelection): MpvNode = when (value) {
            is Id -> MpvNode.Int64(value.id)
            No -> MpvNode.Str("no")
        }

        override fun decode(node: MpvNode): TrackSelection = when {
            node is MpvNode.Int64 -> Id(node.value)
            // The string no and flag false both decode to No, while encode writes only the string.
            node == MpvNode.Str("no") || node == MpvNode.Flag(false) -> No
            else -> mismatch("a track id or no", node)
        }
    }
}
