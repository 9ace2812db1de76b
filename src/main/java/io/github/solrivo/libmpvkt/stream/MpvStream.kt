package io.github.solrivo.libmpvkt.stream

import java.nio.ByteBuffer

/**
 * A random-access byte stream backing one `mpvstream://` URL opened through an
 * [MpvStreamProvider]. libmpv calls [read], [seek], and [size] to fetch the
 * media on demand.
 *
 * Implement this for any source that lives outside the filesystem.
 */
public interface MpvStream {
    /**
     * The total length of the media file in bytes, or `-1` if it's unknown.
     */
    public fun size(): Long

    /**
     * Whether the stream supports random access (seeking).
     */
    public fun isSeekable(): Boolean

    /**
     * Reads bytes into [into] starting at the stream's current position and
     * advances the position by the number of bytes read. Returns the number of
     * bytes read on success, `-1` for a read error, or `AVERROR_EOF`
     * (`0xDFB9B0BB.toInt()`) for end-of-stream.
     *
     * Do not retain [into] past this call.
     */
    public fun read(into: ByteBuffer): Int

    /**
     * Repositions the stream to absolute [offset] in bytes and returns the new
     * position.
     */
    public fun seek(offset: Long): Long

    /**
     * Aborts any in-flight blocking [read] or [seek]. The default is a no-op.
     */
    public fun cancel() {}

    /**
     * Releases any resources owned by this stream.
     */
    public fun close()
}
