// Stand-in for the media server the app browses and plays from (not the real server): a small working
// replacement that serves the library of stubs/library.json, keeps watch state, chosen streams and
// transcode sessions in memory across requests, serves real media files made once with ffmpeg
// (MediaFiles) and answers 401 to a request without its token. Start: MediaServer().start(port = 0).
package tv.soldefen.stubs

import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class MediaServer(
    val token: String = "stub-server-token",
    val clientIdentifier: String = "stub-server-1",
    val library: LibraryData = LibraryData(),
) {
    /** One library entry and its state. [audio]/[subtitle]: chosen stream ids (0 = default / none). */
    class Item(val data: JsonObject) {
        val rk = data.str("ratingKey")
        val type = data.str("type")
        val file = data.str("file")
        var viewCount = 0
        var viewOffset = 0L
        var lastViewedAt = 0L
        var state = ""
        var hidden = false
        var audio = 0L
        var subtitle = 0L
    }

    /**
     * Watch counts, offsets, chosen streams and hidden flags live only in these Item objects, so
     * each new MediaServer starts with all of them cleared, unlike the real server, which keeps
     * such state in its database.
     */
    val items: Map<String, Item> = library.items.associate { it.str("ratingKey") to Item(it) }

    /** The server preferences served at /:/prefs (ids as the app reads them). */
    val prefs = linkedMapOf("CinemaTrailersPrerollID" to "", "CinemaTrailersType" to "1")
    private val queues = AtomicLong(0)
    private val clock = AtomicLong(0)

    /** Seconds now, strictly rising, so that the order of plays holds under a paused test clock. */
    private fun tick() = clock.updateAndGet { maxOf(it + 1, System.currentTimeMillis() / 1000) }
    private val sessions = ConcurrentHashMap<String, File>()
    private lateinit var http: HttpServer
    private lateinit var media: File
    lateinit var baseUrl: String
        private set

    fun start(port: Int = 0): String {
        media = MediaFiles.ensure()
        http = serve(port, ::handle)
        baseUrl = http.baseUrl
        return baseUrl
    }

    fun stop() {
        http.stop(0)
        sessions.values.forEach { it.deleteRecursively() }
    }

    // ─── Library view ───────────────────────────────────────────────────────────

    private fun parent(i: Item) = items[i.data.str("parent")]
    private fun children(i: Item): List<Item> = items.values.filter {
        it.data.str("parent") == i.rk && it.data["extraType"] == null || i.type == "collection" && it.data.str("collection") == i.rk
    }.sortedBy { it.data.num("index") }
    private fun extras(i: Item) = items.values.filter { it.data.str("parent") == i.rk && it.data["extraType"] != null }
    private fun leaves(i: Item): List<Item> = if (i.file.isNotEmpty()) listOf(i) else children(i).flatMap { leaves(it) }
    private fun sectionOf(i: Item): String = i.data.str("section").ifEmpty { parent(i)?.let { sectionOf(it) }.orEmpty() }
    private fun watched(i: Item) = leaves(i).let { l -> l.isNotEmpty() && l.all { it.viewCount > 0 } }
    private fun lastViewed(i: Item) = leaves(i).maxOfOrNull { it.lastViewedAt } ?: 0L

    /** The show's episode to watch next: the last one played if unfinished, else the next unwatched. */
    private fun nextEpisode(show: Item): Item? {
        val l = leaves(show)
        val last = l.filter { it.lastViewedAt > 0 }.maxByOrNull { it.lastViewedAt } ?: return null
        if (last.viewOffset > 0) return last
        return l.drop(l.indexOf(last) + 1).firstOrNull { it.viewCount == 0 }
    }

    private fun partId(i: Item) = 20000L + i.rk.toLong()

    private fun streams(i: Item): List<JsonObject> {
        val p = partId(i) * 10
        fun audio(n: Int, index: Int, name: String, tag: String, code: String) = obj(
            "id" to p + n, "streamType" to 2, "codec" to "aac", "channels" to 2, "language" to name, "languageTag" to tag,
            "languageCode" to code, "displayTitle" to "$name (AAC Stéréo)", "extendedDisplayTitle" to "$name (AAC Stéréo)", "index" to index,
        )
        fun sub(n: Int, index: Int?, name: String, tag: String, code: String, external: Boolean) = obj(
            "id" to p + n, "streamType" to 3, "codec" to "srt", "language" to name, "languageTag" to tag, "languageCode" to code,
            "displayTitle" to if (external) "$name (SRT External)" else "$name (SRT)", "index" to index,
            "key" to if (external) "/library/streams/${p + n}" else null,
        )
        // Every playable item gets this same made-up stream list, whatever it stands for: one
        // 320x180 H.264 video and French audio, plus English audio and two English/French
        // subtitles when its file is "dual". The real server lists the streams found in each
        // item's own media file.
        val video = obj("id" to p + 1, "streamType" to 1, "codec" to "h264", "index" to 0, "width" to 320, "height" to 180, "displayTitle" to "SD (H.264)")
        val all = if (i.file == "dual") listOf(
            video, audio(2, 1, "Français", "fr", "fre"), audio(3, 2, "English", "en", "eng"),
            sub(4, 3, "English", "en", "eng", false), sub(5, null, "Français", "fr", "fre", true),
        ) else listOf(video, audio(2, 1, "Français", "fr", "fre"))
        val audioId = i.audio.takeIf { it > 0 } ?: (p + 2)
        return all.map { s ->
            val id = s.num("id")
            val chosen = when (s.num("streamType")) { 2L -> id == audioId; 3L -> id == i.subtitle; else -> false }
            if (chosen) JsonObject(s + ("selected" to JsonPrimitive(true))) else s
        }
    }

    /**
     * Every playable item plays one of the two shared 10-second files, unlike the real server,
     * which serves each item's own media file.
     */
    private fun fileOf(i: Item) = File(media, if (i.file == "dual") "dual.mkv" else "plain.mp4")

    private fun mediaOf(i: Item): List<JsonObject> {
        val ext = fileOf(i).extension
        val part = obj(
            "id" to partId(i), "key" to "/library/parts/${partId(i)}/1700000000/file.$ext", "duration" to MediaFiles.DURATION_MS,
            "file" to "/data/${i.rk}.$ext", "size" to fileOf(i).length(), "container" to ext, "Stream" to streams(i),
        )
        return listOf(obj(
            "id" to 10000L + i.rk.toLong(), "duration" to MediaFiles.DURATION_MS, "bitrate" to 300, "width" to 320, "height" to 180,
            "audioChannels" to 2, "audioCodec" to "aac", "videoCodec" to "h264", "videoResolution" to "sd", "container" to ext, "Part" to listOf(part),
        ))
    }

    private fun thumb(i: Item) = "/library/metadata/${i.rk}/thumb/1700000000"

    /** The item as the server's Metadata JSON, state included. */
    fun meta(i: Item): JsonObject {
        val o = LinkedHashMap(i.data.filterKeys { it !in setOf("section", "parent", "file", "collection", "cast", "theme") })
        val up = parent(i)
        val top = up?.let { parent(it) } ?: up
        fun put(vararg p: Pair<String, Any?>) = p.forEach { (k, v) -> if (v != null) o[k] = el(v) }
        val container = i.file.isEmpty()
        put("key" to "/library/metadata/${i.rk}${if (container) "/children" else ""}", "thumb" to thumb(i), "art" to "/library/metadata/${(top ?: i).rk}/art/1700000000")
        sectionOf(i).takeIf { it.isNotEmpty() }?.let { put("librarySectionID" to it.toLong()) }
        if (i.data["theme"]?.jsonPrimitive?.booleanOrNull == true) put("theme" to "/library/metadata/${i.rk}/theme/1700000000")
        if (i.type == "season" && up != null) put("parentRatingKey" to up.rk, "parentTitle" to up.data.str("title"), "parentThumb" to thumb(up))
        if (i.type == "episode" && up != null && top != null) put(
            "parentRatingKey" to up.rk, "parentTitle" to up.data.str("title"), "parentIndex" to up.data.num("index"), "parentThumb" to thumb(up),
            "grandparentRatingKey" to top.rk, "grandparentTitle" to top.data.str("title"), "grandparentThumb" to thumb(top),
            "grandparentArt" to "/library/metadata/${top.rk}/art/1700000000",
            "grandparentTheme" to if (top.data.containsKey("theme")) "/library/metadata/${top.rk}/theme/1700000000" else null,
        )
        if (container) {
            val l = leaves(i)
            put("leafCount" to l.size, "viewedLeafCount" to l.count { it.viewCount > 0 }, "childCount" to children(i).size,
                "viewCount" to l.sumOf { it.viewCount }, "lastViewedAt" to lastViewed(i).takeIf { it > 0 })
        } else {
            put("duration" to MediaFiles.DURATION_MS, "viewCount" to i.viewCount, "viewOffset" to i.viewOffset,
                "lastViewedAt" to i.lastViewedAt.takeIf { it > 0 }, "Media" to mediaOf(i))
        }
        i.data["cast"]?.jsonArray?.map { it.jsonArray }?.let { cast ->
            put("Role" to cast.map { c ->
                val person = library.people.first { it.num("id") == c[0].jsonPrimitive.content.toLong() }
                obj("id" to person.num("id"), "tag" to person.str("tag"), "tagKey" to person.str("tagKey"),
                    "role" to c[1].jsonPrimitive.content, "thumb" to "/people/${person.num("id")}/thumb")
            })
        }
        return JsonObject(o)
    }

    private fun sortKey(m: JsonObject, field: String): Comparable<*> = when (val v = m[if (field == "addedAt") "added" else field]) {
        is JsonPrimitive -> if (v.isString) v.content.lowercase() else v.content.toDoubleOrNull() ?: 0.0
        else -> 0.0
    }

    /** A Metadata list reply, paged by X-Plex-Container-Start/Size (query or header). */
    private fun list(c: Call, all: List<Item>, extra: Map<String, Any?> = emptyMap()) {
        var metas = all.map { meta(it) }
        c.query["sort"]?.split(",")?.reversed()?.forEach { s ->
            val (field, dir) = (s.split(":") + "asc").let { it[0] to it[1] }
            val cmp = compareBy<JsonObject> { @Suppress("UNCHECKED_CAST") (sortKey(it, if (field == "titleSort") "title" else field) as Comparable<Any>) }
            metas = metas.sortedWith(if (dir == "desc") cmp.reversed() else cmp)
        }
        val start = (c.query["X-Plex-Container-Start"] ?: c.header("X-Plex-Container-Start"))?.toIntOrNull() ?: 0
        val size = (c.query["X-Plex-Container-Size"] ?: c.header("X-Plex-Container-Size"))?.toIntOrNull() ?: metas.size
        val page = metas.drop(start).take(size)
        c.json(200, container("size" to page.size, "totalSize" to metas.size, "offset" to start, *extra.toList().toTypedArray(), "Metadata" to page))
    }

    // ─── Requests ───────────────────────────────────────────────────────────────

    private fun handle(c: Call) {
        val p = c.path
        Regex("/video/:/transcode/universal/session/([^/]+)/base/([\\w.]+)").matchEntire(p)?.let { m ->
            val dir = sessions[m.groupValues[1]] ?: return c.text(404, "no session")
            return c.file(File(dir, m.groupValues[2]), if (p.endsWith(".m3u8")) "application/vnd.apple.mpegurl" else "video/mp2t")
        }
        if (c.token() != token) return c.text(401, "Unauthorized")
        Regex("/library/parts/(\\d+)/\\d+/file\\.\\w+").matchEntire(p)?.let { m ->
            val i = items.values.firstOrNull { it.file.isNotEmpty() && partId(it) == m.groupValues[1].toLong() } ?: return c.text(404, "no part")
            return c.file(fileOf(i), if (fileOf(i).extension == "mkv") "video/x-matroska" else "video/mp4")
        }
        Regex("/library/metadata/(\\d+)/theme/\\d+").matchEntire(p)?.let { m ->
            if (items[m.groupValues[1]]?.data?.containsKey("theme") != true) return c.text(404, "no theme")
            return c.file(File(media, "theme.m4a"), "audio/mp4")
        }
        if (p == "/video/:/transcode/universal/start.m3u8") return transcode(c)
        if (p == "/photo/:/transcode") {
            val img = image(c.query["url"].orEmpty()) ?: return c.text(404, "no image")
            val w = c.query["width"]?.toIntOrNull() ?: img.width
            val h = c.query["height"]?.toIntOrNull() ?: img.height
            val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            out.createGraphics().apply { drawImage(img, 0, 0, w, h, null); dispose() }
            return c.send(200, ByteArrayOutputStream().also { ImageIO.write(out, "png", it) }.toByteArray(), "image/png")
        }
        // Posters, art and person thumbs are the same placeholder images for every item, not each
        // item's own artwork as on the real server.
        image(p)?.let { return c.send(200, ByteArrayOutputStream().also { s -> ImageIO.write(it, "png", s) }.toByteArray(), "image/png") }
        synchronized(this) { state(c, p) }
    }

    /** The placeholder image behind a poster, art or person path; null if the path names none. */
    private fun image(path: String): BufferedImage? {
        val name = Regex("/library/metadata/(\\d+)/(thumb|art)/\\d+").matchEntire(path)?.let { m ->
            val i = items[m.groupValues[1]] ?: return null
            if (m.groupValues[2] == "art" || i.type == "episode") "art.png" else "poster.png"
        } ?: Regex("/people/(\\d+)/thumb").matchEntire(path)?.let { m ->
            library.people.firstOrNull { it.num("id") == m.groupValues[1].toLong() } ?: return null
            "person.png"
        } ?: return null
        return ImageIO.read(File(stubsDir, "img/$name"))
    }

    private fun state(c: Call, p: String) {
        val q = c.query
        val seg = p.trim('/').split('/')
        fun item(rk: String?) = items[rk.orEmpty()]
        when {
            // The version and the claimed flag are fixed values here, while the real server
            // reports its own installed version and its actual claim state.
            p == "/identity" -> c.json(200, container("size" to 0, "claimed" to true, "machineIdentifier" to clientIdentifier, "version" to "1.41.0"))
            p == "/library/sections" -> c.json(200, container("size" to library.sections.size, "Directory" to library.sections))
            // Only the two entries of prefs are listed, each typed as text, whereas the real
            // server lists its full set of settings with their own types.
            p == "/:/prefs" -> c.json(200, container("size" to prefs.size, "Setting" to prefs.map { (k, v) -> obj("id" to k, "type" to "text", "value" to v) }))
            seg.size == 4 && p.startsWith("/library/sections/") -> {
                val section = library.sections.firstOrNull { it.str("key") == seg[2] } ?: return c.text(404, "no section")
                val top = items.values.filter { it.data.str("section") == seg[2] }
                val kind = section.str("type")
                // Of the filters the real server accepts on a section's items, only actor and
                // unwatched are applied here. Any other filter in the query is ignored, and the
                // unfiltered list comes back.
                when (seg[3]) {
                    "all" -> list(c, top.filter { it.type == kind }.filter { i ->
                        val actor = q["actor"]?.toLongOrNull()
                        (actor == null || i.data["cast"]?.jsonArray?.any { it.jsonArray[0].jsonPrimitive.content.toLong() == actor } == true) &&
                            (q["unwatched"] == null || watched(i) == (q["unwatched"] == "0"))
                    })
                    "collections" -> list(c, top.filter { it.type == "collection" })
                    "recentlyAdded" -> list(c, (if (kind == "show") top.flatMap { leaves(it) } else top.filter { it.type == kind })
                        .sortedByDescending { it.data.num("added") })
                    "onDeck" -> list(c, top.filter { it.type == kind }
                        .mapNotNull { if (kind == "show") nextEpisode(it) else it.takeIf { it.viewOffset > 0 } }
                        .filter { !it.hidden }.sortedByDescending { it.lastViewedAt })
                    else -> c.text(404, "unknown")
                }
            }
            seg.size in 3..4 && p.startsWith("/library/metadata/") -> {
                val i = item(seg[2]) ?: return c.text(404, "no item")
                when (seg.getOrNull(3)) {
                    null -> list(c, listOf(i))
                    "children" -> list(c, children(i))
                    "allLeaves" -> list(c, leaves(i))
                    "extras" -> list(c, extras(i))
                    "onDeck" -> list(c, listOfNotNull(nextEpisode(i)))
                    else -> c.text(404, "unknown")
                }
            }
            p == "/playQueues" && c.method == "POST" -> {
                val i = item(Regex("library/metadata/(\\d+)$").find(q["uri"].orEmpty())?.groupValues?.get(1)) ?: return c.text(400, "bad uri")
                val n = q["extrasPrefixCount"]?.toIntOrNull() ?: 0
                val queue = extras(i).filter { it.data.num("extraType") == 1L }.take(n) + i
                val id = queues.incrementAndGet()
                val metas = queue.mapIndexed { k, it -> JsonObject(meta(it) + ("playQueueItemID" to JsonPrimitive(id * 100 + k))) }
                c.json(200, container("size" to metas.size, "playQueueID" to id, "playQueueSelectedItemID" to id * 100 + queue.size - 1,
                    "playQueueSelectedItemOffset" to queue.size - 1, "playQueueTotalCount" to metas.size, "Metadata" to metas))
            }
            p == "/:/timeline" -> {
                val i = item(q["ratingKey"])?.takeIf { it.file.isNotEmpty() } ?: return c.text(404, "no item")
                val time = q["time"]?.toLongOrNull() ?: 0L
                val duration = q["duration"]?.toLongOrNull() ?: 0L
                i.state = q["state"].orEmpty()
                i.viewOffset = time
                i.lastViewedAt = tick()
                i.hidden = false
                if (i.state == "stopped" && duration > 0 && time >= duration * 9 / 10) { i.viewCount++; i.viewOffset = 0 }
                c.json(200, container("size" to 0))
            }
            p == "/:/scrobble" || p == "/:/unscrobble" -> {
                val i = item(q["key"]) ?: return c.text(404, "no item")
                if (q["identifier"] != "com.plexapp.plugins.library") return c.text(400, "bad identifier")
                leaves(i).forEach {
                    if (p == "/:/scrobble") { it.viewCount++; it.lastViewedAt = tick() } else it.viewCount = 0
                    it.viewOffset = 0
                }
                c.send(200)
            }
            p == "/actions/removeFromContinueWatching" && c.method == "PUT" -> {
                val i = item(q["ratingKey"]) ?: return c.text(404, "no item")
                (if (i.type == "show") listOfNotNull(nextEpisode(i)) else listOf(i)).forEach { it.hidden = true }
                c.send(200)
            }
            seg.size == 3 && p.startsWith("/library/parts/") && c.method == "PUT" -> {
                val i = items.values.firstOrNull { it.file.isNotEmpty() && partId(it).toString() == seg[2] } ?: return c.text(404, "no part")
                fun owns(id: Long, type: Long) = streams(i).any { it.num("id") == id && it.num("streamType") == type }
                q["audioStreamID"]?.toLongOrNull()?.let { if (owns(it, 2)) i.audio = it else return c.text(400, "bad stream") }
                q["subtitleStreamID"]?.toLongOrNull()?.let { if (it == 0L || owns(it, 3)) i.subtitle = it else return c.text(400, "bad stream") }
                c.send(200)
            }
            seg.size == 3 && p.startsWith("/library/streams/") -> {
                val s = items.values.filter { it.file.isNotEmpty() }.flatMap { streams(it) }
                    .firstOrNull { it.str("id") == seg[2] && it.num("streamType") == 3L } ?: return c.text(404, "no stream")
                c.file(File(media, "sub-${s.str("languageTag")}.srt"), "application/x-subrip")
            }
            p == "/video/:/transcode/universal/stop" -> {
                sessions.remove(q["session"].orEmpty())?.deleteRecursively()
                c.send(200)
            }
            else -> c.text(404, "unknown")
        }
    }

    /** start.m3u8: segments the item's file into a real HLS stream with ffmpeg, per session. */
    private fun transcode(c: Call) {
        // The stub reads only path, session, mediaIndex, audioStreamID, subtitles and
        // subtitleStreamID. Quality options such as a bitrate or resolution limit are ignored, so
        // the output is always the full file re-encoded at its own size. ffmpeg also runs to the
        // end before the playlist is returned, so a request waits for the whole encode.
        val q = c.query
        val i = items[q["path"].orEmpty().removePrefix("/library/metadata/")]?.takeIf { it.file.isNotEmpty() } ?: return c.text(404, "no item")
        val session = q["session"]?.takeIf { it.matches(Regex("[\\w-]+")) } ?: return c.text(400, "no session")
        if ((q["mediaIndex"]?.toIntOrNull() ?: 0) != 0) return c.text(400, "bad mediaIndex")
        val all = streams(i)
        val audios = all.filter { it.num("streamType") == 2L }
        val audioId = q["audioStreamID"]?.toLongOrNull() ?: i.audio
        val audio = audios.indexOfFirst { it.num("id") == audioId }.coerceAtLeast(0)
        val burn = all.firstOrNull { q["subtitles"] == "burn" && it.str("id") == q["subtitleStreamID"] && it.num("streamType") == 3L }
        val dir = sessions.getOrPut(session) { Files.createTempDirectory("stub-hls").toFile() }
        val cmd = listOf("ffmpeg", "-v", "error", "-y", "-i", fileOf(i).path, "-map", "0:v:0", "-map", "0:a:$audio") +
            (if (burn != null) listOf("-vf", "subtitles=" + File(media, "sub-${burn.str("languageTag")}.srt").path) else emptyList()) +
            listOf("-c:v", "libx264", "-preset", "ultrafast", "-g", "48", "-c:a", "aac", "-ac", "2", "-f", "hls", "-hls_time", "2",
                "-hls_playlist_type", "vod", "-hls_segment_filename", File(dir, "seg%03d.ts").path, File(dir, "index.m3u8").path)
        MediaFiles.run(cmd)
        c.text(200, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=600000,RESOLUTION=320x180\nsession/$session/base/index.m3u8\n", "application/vnd.apple.mpegurl")
    }
}

/** The real media files the stand-in serves, made once with Debian's ffmpeg in the temp dir (not committed). */
object MediaFiles {
    const val DURATION_MS = 10_000L
    private val dir = File(System.getProperty("java.io.tmpdir"), "soldefen-stub-media")

    @Synchronized
    fun ensure(): File {
        dir.mkdirs()
        File(dir, "sub-en.srt").writeText("1\n00:00:01,000 --> 00:00:04,000\nThe lamp is lit.\n\n2\n00:00:05,000 --> 00:00:09,000\nThe tide is rising.\n")
        File(dir, "sub-fr.srt").writeText("1\n00:00:01,000 --> 00:00:04,000\nLa lampe est allumée.\n\n2\n00:00:05,000 --> 00:00:09,000\nLa marée monte.\n")
        val src = listOf("-f", "lavfi", "-i", "testsrc2=size=320x180:rate=24:duration=10")
        fun tone(hz: Int) = listOf("-f", "lavfi", "-i", "sine=frequency=$hz:duration=10")
        val enc = listOf("-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-g", "48", "-c:a", "aac", "-ac", "2")
        make("plain.mp4", src + tone(440) + enc + listOf("-metadata:s:a:0", "language=fre", "-movflags", "+faststart"))
        make("dual.mkv", src + tone(440) + tone(660) + listOf("-i", File(dir, "sub-en.srt").path, "-map", "0", "-map", "1", "-map", "2", "-map", "3") +
            enc + listOf("-c:s", "srt", "-metadata:s:a:0", "language=fre", "-metadata:s:a:1", "language=eng", "-metadata:s:s:0", "language=eng"))
        make("theme.m4a", listOf("-f", "lavfi", "-i", "sine=frequency=330:duration=5", "-c:a", "aac"))
        return dir
    }

    private fun make(name: String, args: List<String>) {
        val out = File(dir, name)
        if (out.isFile && out.length() > 0) return
        val tmp = File(dir, "tmp-${ProcessHandle.current().pid()}-$name")
        run(listOf("ffmpeg", "-v", "error", "-y") + args + tmp.path)
        tmp.renameTo(out)
    }

    fun run(cmd: List<String>) {
        val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
        val log = p.inputStream.readBytes().decodeToString()
        check(p.waitFor() == 0) { "ffmpeg failed: $log" }
    }
}
