// Stand-in plumbing, not app code: the JDK HTTP server on a loopback port shared by the stand-ins of
// the outside servers (MediaServer, AccountService, PeopleService, ReleaseFeed), and the library data
// kept in stubs/library.json that the media-server and people stand-ins read.
package tv.soldefen.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/** One request: its method, decoded path and query, and the replies a stand-in sends. */
class Call(val ex: HttpExchange) {
    val method: String = ex.requestMethod
    val path: String = ex.requestURI.path
    val query: Map<String, String> = parseForm(ex.requestURI.rawQuery)
    val body: String by lazy { ex.requestBody.readBytes().decodeToString() }
    val form: Map<String, String> by lazy { parseForm(body) }

    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    fun token(): String? = query["X-Plex-Token"] ?: header("X-Plex-Token")

    fun send(code: Int, bytes: ByteArray = ByteArray(0), type: String = "text/plain; charset=utf-8") {
        if (bytes.isNotEmpty()) ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty() || method == "HEAD") -1 else bytes.size.toLong())
        if (method != "HEAD") ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    fun json(code: Int, el: JsonElement) = send(code, el.toString().toByteArray(), "application/json; charset=utf-8")
    fun text(code: Int, s: String, type: String = "text/plain; charset=utf-8") = send(code, s.toByteArray(), type)

    /** Sends a file whole or, with a `Range: bytes=a-b` header, the asked part (206). */
    fun file(f: File, type: String) {
        if (!f.isFile) return text(404, "no file")
        val len = f.length()
        val m = Regex("""bytes=(\d*)-(\d*)""").find(header("Range").orEmpty())
        var from = 0L
        var to = len - 1
        if (m != null) {
            val (a, b) = m.destructured
            if (a.isEmpty()) from = (len - b.toLong()).coerceAtLeast(0) else { from = a.toLong(); if (b.isNotEmpty()) to = minOf(b.toLong(), len - 1) }
            if (from >= len || from > to) { ex.responseHeaders.set("Content-Range", "bytes */$len"); return send(416) }
            ex.responseHeaders.set("Content-Range", "bytes $from-$to/$len")
        }
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        ex.responseHeaders.set("Content-Type", type)
        val count = to - from + 1
        ex.sendResponseHeaders(if (m != null) 206 else 200, if (method == "HEAD") -1 else count)
        if (method == "HEAD") return ex.close()
        ex.responseBody.use { out ->
            f.inputStream().use { inp ->
                inp.skip(from)
                val buf = ByteArray(64 * 1024)
                var left = count
                while (left > 0) {
                    val n = inp.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                    if (n < 0) break
                    out.write(buf, 0, n)
                    left -= n
                }
            }
        }
    }
}

fun parseForm(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
    val kv = it.split('=', limit = 2)
    URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
}

/** Starts [handle] on 127.0.0.1:[port] (0 = a free port); an uncaught error answers 500. */
fun serve(port: Int, handle: (Call) -> Unit): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/") { ex ->
        val call = Call(ex)
        try {
            handle(call)
        } catch (e: Exception) {
            runCatching { call.text(500, e.toString()) }
        } finally {
            ex.close()
        }
    }
    server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
    server.start()
    return server
}

val HttpServer.baseUrl: String get() = "http://127.0.0.1:${address.port}"

/** stubs/ (the parent of this file's folder): -Dsoldefen.stubs=<dir>, else ./stubs from the project root. */
val stubsDir: File get() = File(System.getProperty("soldefen.stubs", "stubs")).absoluteFile

/** The library of stubs/library.json: sections, people and items (read fresh for each stand-in). */
class LibraryData(file: File = File(stubsDir, "library.json")) {
    private val root = Json.parseToJsonElement(file.readText()).jsonObject
    val sections: List<JsonObject> = root.getValue("sections").jsonArray.map { it.jsonObject }
    val people: List<JsonObject> = root.getValue("people").jsonArray.map { it.jsonObject }
    val items: List<JsonObject> = root.getValue("items").jsonArray.map { it.jsonObject }
}

fun JsonObject.str(k: String): String = (this[k] as? JsonPrimitive)?.contentOrNull.orEmpty()
fun JsonObject.num(k: String): Long = (this[k] as? JsonPrimitive)?.longOrNull ?: 0L

/** A JSON object from pairs; null values are left out, lists become arrays. */
fun obj(vararg p: Pair<String, Any?>): JsonObject = JsonObject(p.filter { it.second != null }.associate { it.first to el(it.second) })

fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map { el(it) })
    else -> JsonPrimitive(v.toString())
}

/** `{"MediaContainer":{…}}`, the envelope of every media-server and people-service reply. */
fun container(vararg p: Pair<String, Any?>): JsonObject = obj("MediaContainer" to obj(*p))
