package io.github.solrivo.libmpvkt.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import io.github.solrivo.libmpvkt.Mpv
import io.github.solrivo.libmpvkt.view.MpvOptions

/**
 * Remembers an [Mpv] instance for use in a composable.
 *
 * The [Mpv] instance is created with the application context, configured with
 * [options] and initialized. It is closed in the background when the composable
 * leaves composition.
 *
 * @param options Optional [MpvOptions] to configure the libmpv handle.
 * @return An initialized [Mpv] instance whose lifecycle is tied to the call site.
 */
@Composable
fun rememberMpv(options: MpvOptions = MpvOptions()): Mpv {
    val context = LocalContext.current.applicationContext
    // remember has no keys, so the instance is built once per call site, and later changes to
    // options are ignored until it leaves composition.
    return remember { RememberedMpv(context, options) }.mpv
}
