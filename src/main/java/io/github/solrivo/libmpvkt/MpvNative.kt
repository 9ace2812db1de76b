package io.github.solrivo.libmpvkt

import android.content.Context
import android.view.Surface
import io.github.solrivo.libmpvkt.stream.MpvStreamProvider

/**
 * The one place where the wrapper crosses into native libmpv. Each call maps to a libmpv C call;
 * a failure throws [MpvException] with mpv's error code.
 */
internal interface MpvNative {
    /** mpv_create; returns the handle. */
    fun create(context: Context): Long

    /** mpv_initialize */
    fun initialize(handle: Long)

    /** mpv_terminate_destroy */
    fun destroy(handle: Long)

    /** mpv_set_property_string (options too, before initialize) */
    fun setPropertyString(handle: Long, name: String, value: String)

    /** mpv_set_property with MPV_FORMAT_NODE */
    fun setProperty(handle: Long, name: String, value: MpvNode)

    /** mpv_get_property with MPV_FORMAT_NODE */
    fun getProperty(handle: Long, name: String): MpvNode

    /** mpv_command_node */
    fun command(handle: Long, command: MpvNode): MpvNode

    /** mpv_stream_cb_add_ro: [protocol]:// URLs are opened through [provider]. */
    fun addStreamProvider(handle: Long, protocol: String, provider: MpvStreamProvider)

    /** The video output's surface ("wid"), or null when it goes away. */
    fun attachSurface(handle: Long, surface: Surface?)
}
