// Stand-in for the people service the actor popup asks (not the real service): an actor's biography
// and works, read from the library data of stubs/library.json (people and their cast entries), and the
// placeholder image each work's thumb points at. Start: PeopleService().start(port = 0).
package tv.soldefen.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class PeopleService(val library: LibraryData = LibraryData()) {
    private lateinit var http: HttpServer
    lateinit var baseUrl: String
        private set

    fun start(port: Int = 0): String {
        http = serve(port, ::handle)
        baseUrl = http.baseUrl
        return baseUrl
    }

    fun stop() = http.stop(0)

    private fun handle(c: Call) {
        Regex("/thumb/(\\d+)").matchEntire(c.path)?.let { return c.file(File(stubsDir, "img/poster.png"), "image/png") }
        if (c.token().isNullOrBlank()) return c.text(401, "Unauthorized")
        val m = Regex("/library/people/([^/]+)(/media)?").matchEntire(c.path) ?: return c.text(404, "unknown")
        val person = library.people.firstOrNull { it.str("tagKey") == m.groupValues[1] } ?: return c.text(404, "no person")
        if (m.groupValues[2].isEmpty()) {
            return c.json(200, container("size" to 1, "Metadata" to listOf(obj("type" to "person", "title" to person.str("tag"), "summary" to person.str("bio")))))
        }
        val works = library.items.filter { item ->
            item.str("type") in setOf("movie", "show") &&
                item["cast"]?.jsonArray?.any { it.jsonArray[0].jsonPrimitive.content.toLong() == person.num("id") } == true
        }.map { obj("type" to it.str("type"), "title" to it.str("title"), "year" to it.num("year"), "thumb" to "$baseUrl/thumb/${it.str("ratingKey")}") }
        c.json(200, container("size" to works.size, "Metadata" to works))
    }
}
