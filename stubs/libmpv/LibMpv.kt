/*
 * Stand-in for native libmpv (libmpv.so with ffmpeg, and the wrapper's JNI glue), which can't load
 * here: it is the native side of MpvNative. It keeps the options, properties and playlist it is
 * given, runs loadfile, seek, set, sub-add and playlist-next, moves time-pos with the clock while
 * not paused and goes on to the next entry at the end of a file. The tracks and duration it reports
 * are what Debian's ffprobe reads from the file (sent with the http-header-fields), plus the tracks
 * that sub-add added; mpvstream:// media is read through its MpvStreamProvider. It decodes and
 * renders nothing.
 */
package io.github.solrivo.libmpvkt

import android.content.Context
import android.os.SystemClock
import android.view.Surface
import io.github.solrivo.libmpvkt.stream.MpvStreamProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

internal object LibMpv : MpvNative {
    private const val AVERROR_EOF = 0xDFB9B0BB.toInt()

    private class Core {
        val props = HashMap<String, MpvNode>()
        var initialized = false
        val playlist = ArrayList<String>()
        var pos = -1
        val tracks = ArrayList<Map<String, MpvNode>>()
        var duration: Double? = null
        var timeAt = 0.0
        var clockAt = 0L
        val providers = HashMap<String, MpvStreamProvider>()
        val paused get() = props["pause"] == MpvNode.Flag(true)
    }

    private val cores = HashMap<Long, Core>()
    private var nextHandle = 1L

    private fun fail(code: Int, text: String): Nothing = throw MpvException(code, text)

    private fun core(handle: Long) = cores[handle] ?: fail(-3, "core not initialized")

    @Synchronized override fun create(context: Context): Long = nextHandle++.also { cores[it] = Core() }

    @Synchronized override fun initialize(handle: Long) {
        core(handle).initialized = true
    }

    @Synchronized override fun destroy(handle: Long) {
        cores.remove(handle)
    }

    @Synchronized override fun setPropertyString(handle: Long, name: String, value: String) =
        core(handle).setValue(name, MpvNode.Str(value))

    /**
     * Any property name is stored here, whereas libmpv refuses a name it does not know with
     * MPV_ERROR_PROPERTY_NOT_FOUND.
     */
    @Synchronized override fun setProperty(handle: Long, name: String, value: MpvNode) = core(handle).setValue(name, value)

    @Synchronized override fun getProperty(handle: Long, name: String): MpvNode = core(handle).run {
        tick()
        when (name) {
            "playlist-pos" -> MpvNode.Int64(pos.toLong())
            "playlist-count" -> MpvNode.Int64(playlist.size.toLong())
            "path" -> playlist.getOrNull(pos)?.let { MpvNode.Str(it) } ?: fail(-10, "property unavailable")
            "time-pos" -> if (pos < 0) fail(-10, "property unavailable") else MpvNode.Dbl(time())
            "duration" -> duration?.let { MpvNode.Dbl(it) } ?: fail(-10, "property unavailable")
            "track-list" -> MpvNode.of(tracks)
            else -> props[name] ?: fail(-8, "property not found")
        }
    }

    @Synchronized override fun command(handle: Long, command: MpvNode): MpvNode = core(handle).run {
        if (!initialized) fail(-3, "core not initialized")
        tick()
        val (name, args) = when (command) {
            is MpvNode.Arr -> command.values.first().toString() to command.values.drop(1).map { it.toString() }
            is MpvNode.Dict -> command.values["name"].toString().let { n ->
                n to (argNames[n] ?: fail(-12, "error running command")).map { command.values[it]?.toString() }
            }
            else -> fail(-4, "invalid parameter")
        }
        when (name) {
            "loadfile" -> {
                val url = args.getOrNull(0) ?: fail(-4, "invalid parameter")
                when (args.getOrNull(1) ?: "replace") {
                    "replace" -> { playlist.clear(); playlist += url; load(0) }
                    "append" -> playlist += url
                    "append-play" -> { playlist += url; if (pos < 0) load(playlist.lastIndex) }
                    else -> fail(-4, "invalid parameter")
                }
            }
            "playlist-next" -> if (pos + 1 < playlist.size) load(pos + 1) else fail(-12, "error running command")
            "seek" -> {
                val target = args.getOrNull(0)?.toDoubleOrNull() ?: fail(-4, "invalid parameter")
                if (pos < 0) fail(-12, "error running command")
                val to = if ("absolute" in args.getOrNull(1).orEmpty()) target else time() + target
                timeAt = to.coerceIn(0.0, duration ?: Double.MAX_VALUE)
                clockAt = SystemClock.uptimeMillis()
            }
            "set" -> setValue(args.getOrNull(0) ?: fail(-4, "invalid parameter"), MpvNode.Str(args.getOrNull(1).orEmpty()))
            "sub-add" -> {
                val url = args.getOrNull(0) ?: fail(-4, "invalid parameter")
                if (pos < 0) fail(-12, "error running command")
                val probed = probe(url)?.get("streams")?.jsonArray?.map { it.jsonObject }
                    ?.firstOrNull { it["codec_type"]?.jsonPrimitive?.content == "subtitle" } ?: fail(-13, "loading failed")
                val id = tracks.count { it["type"] == MpvNode.Str("sub") } + 1L
                tracks += listOfNotNull(
                    "id" to MpvNode.Int64(id), "type" to MpvNode.Str("sub"),
                    probed["codec_name"]?.let { "codec" to MpvNode.Str(it.jsonPrimitive.content) },
                    args.getOrNull(2)?.let { "title" to MpvNode.Str(it) },
                    args.getOrNull(3)?.let { "lang" to MpvNode.Str(it) },
                    "default" to MpvNode.Flag(false), "forced" to MpvNode.Flag(false),
                    "external" to MpvNode.Flag(true), "external-filename" to MpvNode.Str(url),
                ).toMap()
                if ((args.getOrNull(1) ?: "select") == "select") props["sid"] = MpvNode.Int64(id)
            }
            else -> fail(-12, "error running command")
        }
        MpvNode.None
    }

    @Synchronized override fun addStreamProvider(handle: Long, protocol: String, provider: MpvStreamProvider) {
        core(handle).providers[protocol] = provider
    }

    /** The picture is not drawn: the surface is only checked against a live handle. */
    @Synchronized override fun attachSurface(handle: Long, surface: Surface?) {
        core(handle)
    }

    private val argNames = mapOf(
        "loadfile" to listOf("url", "flags"), "seek" to listOf("target", "flags"), "set" to listOf("name", "value"),
        "sub-add" to listOf("url", "flags", "title", "lang"), "playlist-next" to listOf("flags"),
    )

    private fun Core.setValue(name: String, value: MpvNode) {
        if (name == "pause") {
            timeAt = time()
            clockAt = SystemClock.uptimeMillis()
            props[name] = MpvNode.Flag(value.toString() == "yes")
        } else {
            // Track ids are kept as numbers, the way mpv stores a parsed aid/sid/vid.
            val id = if (name in listOf("aid", "sid", "vid")) value.toString().toLongOrNull() else null
            props[name] = id?.let { MpvNode.Int64(it) } ?: value
        }
    }

    private fun Core.time(): Double {
        // Here time-pos is derived from SystemClock.uptimeMillis(), so it moves only as that clock
        // moves. In libmpv, time-pos follows actual decoding and playback.
        val t = timeAt + if (paused) 0.0 else (SystemClock.uptimeMillis() - clockAt) / 1000.0
        return duration?.let { minOf(t, it) } ?: t
    }

    /** At the end of a file, goes on to the next entry, or to idle after the last. */
    private fun Core.tick() {
        val end = duration ?: return
        if (pos >= 0 && time() >= end) if (pos + 1 < playlist.size) load(pos + 1) else { pos = -1; tracks.clear(); duration = null }
    }

    /** Opens entry [index]; a file that can't be read is skipped, as mpv does. */
    private fun Core.load(index: Int) {
        pos = index
        tracks.clear()
        timeAt = 0.0
        clockAt = SystemClock.uptimeMillis()
        val info = probe(playlist[index])
        if (info == null) {
            duration = null
            if (index + 1 < playlist.size) load(index + 1) else pos = -1
            return
        }
        duration = info["format"]?.jsonObject?.get("duration")?.jsonPrimitive?.content?.toDoubleOrNull()
        val types = mapOf("video" to "video", "audio" to "audio", "subtitle" to "sub")
        info["streams"]?.jsonArray.orEmpty().map { it.jsonObject }.forEach { s ->
            val type = types[s["codec_type"]?.jsonPrimitive?.content] ?: return@forEach
            val tags = s["tags"]?.jsonObject
            val disposition = s["disposition"]?.jsonObject
            tracks += listOfNotNull(
                "id" to MpvNode.Int64(tracks.count { it["type"] == MpvNode.Str(type) } + 1L),
                "type" to MpvNode.Str(type),
                s["codec_name"]?.let { "codec" to MpvNode.Str(it.jsonPrimitive.content) },
                tags?.get("language")?.let { "lang" to MpvNode.Str(it.jsonPrimitive.content) },
                tags?.get("title")?.let { "title" to MpvNode.Str(it.jsonPrimitive.content) },
                "default" to MpvNode.Flag(disposition?.get("default")?.jsonPrimitive?.intOrNull == 1),
                "forced" to MpvNode.Flag(disposition?.get("forced")?.jsonPrimitive?.intOrNull == 1),
                "external" to MpvNode.Flag(false),
            ).toMap()
        }
    }

    /** What ffprobe reads of [url] (through its stream provider for a custom protocol), or null. */
    private fun Core.probe(url: String): JsonObject? {
        val provider = providers[url.substringBefore("://")]
        val file = if (provider != null) File.createTempFile("mpvstream", null) else null
        try {
            if (provider != null) readThrough(provider, url, file!!)
            val headers = (props["http-header-fields"] as? MpvNode.Arr)?.values.orEmpty().joinToString("") { "$it\r\n" }
            val cmd = listOf("ffprobe", "-v", "error", "-of", "json", "-show_streams", "-show_format") +
                (if (headers.isNotEmpty() && url.startsWith("http")) listOf("-headers", headers) else emptyList()) +
                (file?.path ?: url)
            val process = ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = process.inputStream.bufferedReader().readText()
            return if (process.waitFor() == 0) Json.parseToJsonElement(out).jsonObject else null
        } catch (e: IOException) {
            return null
        } finally {
            file?.delete()
        }
    }

    /** Copies the stream the provider serves for [url] into [file], as mpv's stream callbacks would read it. */
    private fun readThrough(provider: MpvStreamProvider, url: String, file: File) {
        val stream = provider.open(url)
        try {
            val buffer = ByteBuffer.allocateDirect(64 * 1024)
            file.outputStream().channel.use { out ->
                while (true) {
                    buffer.clear()
                    val n = stream.read(buffer)
                    if (n == 0 || n == AVERROR_EOF) break
                    if (n < 0) throw IOException("read error from $url")
                    buffer.limit(n)
                    buffer.position(0)
                    out.write(buffer)
                }
            }
        } finally {
            stream.close()
        }
    }
}
