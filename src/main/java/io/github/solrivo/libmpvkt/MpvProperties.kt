package io.github.solrivo.libmpvkt

/** An mpv property by its mpv [name], with the [codec] for its value. */
public class MpvProperty<T>(public val name: String, public val codec: MpvCodec<T>)

public object MpvProperties {
    public val aid: MpvProperty<TrackSelection> = MpvProperty("aid", TrackSelection.Codec)
    public val sid: MpvProperty<TrackSelection> = MpvProperty("sid", TrackSelection.Codec)

    /** Index of the current playlist entry, -1 when none. */
    public val playlistPos: MpvProperty<Long> = MpvProperty("playlist-pos", object : MpvCodec<Long> {
        override fun encode(value: Long): MpvNode = MpvNode.Int64(value)
        override fun decode(node: MpvNode): Long = (node as? MpvNode.Int64)?.value ?: mismatch("an integer", node)
    })

    public val trackList: MpvProperty<List<MpvTrack>> = MpvProperty("track-list", MpvTrack.ListCodec)

    /** Extra HTTP request headers, each as "Name: value". */
    public val HttpHeaderFields: MpvProperty<List<String>> = MpvProperty("http-header-fields", object : MpvCodec<List<String>> {
        override fun encode(value: List<String>): MpvNode = MpvNode.of(value)
        override fun decode(node: MpvNode): List<String> =
            asList(node)?.map { asString(it) ?: mismatch("a string", it) } ?: mismatch("a string list", node)
    })
}
