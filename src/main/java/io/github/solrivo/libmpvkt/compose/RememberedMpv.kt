/*
 * Ties an Mpv handle's lifetime to composition: the handle is created, configured and initialized
 * in the constructor, then closed in the background once Compose forgets or abandons the
 * remembered object.
 */
package io.github.solrivo.libmpvkt.compose

import android.content.Context
import androidx.compose.runtime.RememberObserver
import io.github.solrivo.libmpvkt.Mpv
import io.github.solrivo.libmpvkt.getOrThrow
import io.github.solrivo.libmpvkt.view.closeInBackground
import io.github.solrivo.libmpvkt.view.MpvOptions

internal class RememberedMpv(
    context: Context,
    options: MpvOptions,
) : RememberObserver {
    val mpv: Mpv =
        Mpv.create(context).also { mpv ->
            try {
                options.applyTo(mpv)
                mpv.initialize().getOrThrow()
            } catch (error: Throwable) {
                // Don't leak the native handle if setup fails.
                mpv.close()
                throw error
            }
        }

    override fun onRemembered() {
    }

    override fun onForgotten() {
        mpv.closeInBackground()
    }

    override fun onAbandoned() {
        // Abandonment still needs closing, because the handle already exists from construction
        // even though it was never remembered.
        mpv.closeInBackground()
    }
}
