package io.github.solrivo.libmpvkt

import android.content.Context
import android.view.Surface
import io.github.solrivo.libmpvkt.stream.MpvStreamProvider

/**
 * One libmpv player handle. Options are set with [setString] before [initialize]; [close]
 * destroys the handle and may block while mpv shuts down.
 */
public class Mpv private constructor(private val native: MpvNative, private val handle: Long) {
    @Volatile private var closed = false

    public fun initialize(): MpvResult<Unit> = call { native.initialize(handle) }

    public fun setString(name: String, value: String): MpvResult<Unit> =
        call { native.setPropertyString(handle, name, value) }

    public fun <T> get(property: MpvProperty<T>): MpvResult<T> =
        call { property.codec.decode(native.getProperty(handle, property.name)) }

    public fun <T> set(property: MpvProperty<T>, value: T): MpvResult<Unit> =
        call { native.setProperty(handle, property.name, property.codec.encode(value)) }

    public fun command(command: MpvCommand): MpvResult<MpvNode> = call { native.command(handle, command.toNode()) }

    /** Serves `mpvstream://` URLs (as given to loadfile) from [provider]. */
    public fun setStreamProvider(provider: MpvStreamProvider): MpvResult<Unit> =
        call { native.addStreamProvider(handle, "mpvstream", provider) }

    internal fun attachSurface(surface: Surface?) {
        call { native.attachSurface(handle, surface) }
    }

    public fun close() {
        if (closed) return
        closed = true
        native.destroy(handle)
    }

    private inline fun <T> call(block: () -> T): MpvResult<T> =
        if (closed) MpvResult.Err(MpvException(-3, "core not initialized"))
        else try {
            MpvResult.Ok(block())
        } catch (e: MpvException) {
            MpvResult.Err(e)
        }

    public companion object {
        /** Creates an uninitialized handle; [context] should be the application context. */
        public fun create(context: Context): Mpv = Mpv(LibMpv, LibMpv.create(context))
    }
}
