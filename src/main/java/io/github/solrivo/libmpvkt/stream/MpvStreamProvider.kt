package io.github.solrivo.libmpvkt.stream

import java.io.IOException

/**
 * Resolves `mpvstream://` URLs to [MpvStream]s for custom I/O sources.
 */
public fun interface MpvStreamProvider {
    /**
     * Opens [uri] (a full `mpvstream://...` string exactly as given in the
     * media path) and returns the [MpvStream] that serves it.
     */
    @Throws(IOException::class)
    public fun open(uri: String): MpvStream
}
