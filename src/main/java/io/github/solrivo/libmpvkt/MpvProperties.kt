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

    /** Position in the current file and its length, in seconds. */
    public val timePos: MpvProperty<Double> = MpvProperty("time-pos", NumberCodec)
    public val duration: MpvProperty<Double> = MpvProperty("duration", NumberCodec)
    public val pause: MpvProperty<Boolean> = MpvProperty("pause", object : MpvCodec<Boolean> {
        override fun encode(value: Boolean): MpvNode = MpvNode.Flag(value)
        override fun decode(node: MpvNode): Boolean = (node as? MpvNode.Flag)?.value ?: mismatch("a flag", node)
    })

    /** The video's size in pixels and its bitrate in bits/s. */
    public val width: MpvProperty<Double> = MpvProperty("width", NumberCodec)
    public val height: MpvProperty<Double> = MpvProperty("height", NumberCodec)
    public val videoBitrate: MpvProperty<Double> = MpvProperty("video-bitrate", NumberCodec)

    /** Extra HTTP request headers, each as "Name: value". */
    public val httpHeaderFields: MpvProperty<List<String>> = MpvProperty("http-header-fields", object : MpvCodec<List<String>> {
        override fun encode(value: List<String>): MpvNode = MpvNode.of(value)
        override fun decode(node: MpvNode): List<String> =
            asList(node)?.map { asString(it) ?: mismatch("a string", it) } ?: mismatch("a string list", node)
    })
}

private object NumberCodec : MpvCodec<Double> {
    override fun encode(value: Double): MpvNode = MpvNode.Dbl(value)
    override fun decode(node: MpvNode): Double = asDouble(node) ?: mismatch("a number", node)
}
