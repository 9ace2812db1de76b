// Stand-in for the media server's account service (sign-in, PINs, resources, invitations), not the
// real service: a plain stand-in that lets the app's sign-in and server discovery run on this machine.
// One account; PINs are linked by linkPin(code) or by PUT /api/v2/pins/link?code=… with the account
// token, as a person would on the service's link page. Start: AccountService(owned).start(port = 0).
package tv.soldefen.stubs

import com.sun.net.httpserver.HttpServer
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonArray

class AccountService(
    /** The account's own server; accepted invitations add shared ones. */
    val owned: StubServer,
    val login: String = "demo@soldefen.test",
    val password: String = "demo-password",
    val accountToken: String = "stub-account-token",
) {
    /** A server as the resources list shows it; [uri] is the media-server stand-in's base URL. */
    data class StubServer(val name: String, val clientIdentifier: String, val accessToken: String, val uri: String)

    /** A pending invitation from [from] sharing [server]. */
    data class Invite(val id: Long, val from: String, val email: String, val server: StubServer, val numLibraries: Int)

    class Pin(val id: Long, val code: String, var token: String? = null)

    /** The two-factor code sign-in asks for; null = the account has no two-factor. */
    @Volatile var twoFactorCode: String? = null
    val pins = mutableListOf<Pin>()
    val invites = mutableListOf<Invite>()
    val shared = mutableListOf<StubServer>()
    private val ids = AtomicLong(1000)
    private lateinit var http: HttpServer
    lateinit var baseUrl: String
        private set

    fun start(port: Int = 0): String {
        http = serve(port) { synchronized(this) { handle(it) } }
        baseUrl = http.baseUrl
        return baseUrl
    }

    fun stop() = http.stop(0)

    /** Links the PIN whose code is [code] to the account, as the link page does; false if no such PIN. */
    @Synchronized
    fun linkPin(code: String): Boolean {
        val pin = pins.lastOrNull { it.code.equals(code.trim(), ignoreCase = true) } ?: return false
        pin.token = accountToken
        return true
    }

    /** Adds a pending invitation that shares [server]; returns its id. */
    @Synchronized
    fun invite(from: String, server: StubServer, numLibraries: Int = 2): Long =
        ids.incrementAndGet().also { invites += Invite(it, from, "${from.lowercase()}@example.org", server, numLibraries) }

    private fun pinJson(p: Pin) = obj("id" to p.id, "code" to p.code, "product" to "Soldefen", "trusted" to false,
        "expiresIn" to 1800, "authToken" to p.token)

    private fun code(len: Int) = (1..len).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")

    private fun handle(c: Call) {
        val p = c.path
        val q = c.query
        when {
            p == "/api/v2/pins" && c.method == "POST" -> {
                val pin = Pin(ids.incrementAndGet(), code(if (q["strong"] == "true") 25 else 4))
                pins += pin
                c.json(201, pinJson(pin))
            }
            p == "/api/v2/pins/link" && c.method == "PUT" -> {
                if (c.token() != accountToken) return c.text(401, "Unauthorized")
                if (linkPin(q["code"] ?: c.form["code"].orEmpty())) c.send(204) else c.text(404, "Code not found or expired")
            }
            p.startsWith("/api/v2/pins/") && c.method == "GET" -> {
                val pin = pins.firstOrNull { it.id.toString() == p.substringAfterLast('/') && it.code == q["code"] }
                    ?: return c.json(404, obj("errors" to listOf(obj("code" to 1020, "message" to "Code not found or expired"))))
                c.json(200, pinJson(pin))
            }
            p == "/api/v2/users/signin" && c.method == "POST" -> signIn(c, c.form["login"], c.form["password"], c.form["verificationCode"].orEmpty(), false)
            p == "/users/sign_in.json" && c.method == "POST" -> {
                val basic = c.header("Authorization")?.removePrefix("Basic ")?.let { String(Base64.getDecoder().decode(it)) }.orEmpty()
                val pass = basic.substringAfter(':')
                // The legacy endpoint takes the two-factor code appended to the password.
                val code = twoFactorCode?.takeIf { pass == password + it }.orEmpty()
                signIn(c, basic.substringBefore(':'), pass.removeSuffix(code), code, true)
            }
            c.token() != accountToken -> c.text(401, "Unauthorized")
            p == "/api/v2/resources" -> c.json(200, JsonArray(
                (listOf(owned to true) + shared.map { it to false }).map { (s, owned) ->
                    obj("name" to s.name, "product" to "Plex Media Server", "clientIdentifier" to s.clientIdentifier, "provides" to "server",
                        "owned" to owned, "accessToken" to s.accessToken, "presence" to true,
                        "connections" to listOf(obj("protocol" to "http", "uri" to s.uri, "local" to true, "relay" to false)))
                },
            ))
            p == "/api/invites/requests" && c.method == "GET" -> c.text(200, "<MediaContainer size=\"${invites.size}\">" + invites.joinToString("") {
                "<Invite id=\"${it.id}\" friendlyName=\"${it.from}\" username=\"${it.from.lowercase()}\" email=\"${it.email}\" friend=\"0\" home=\"0\" server=\"1\">" +
                    "<Server name=\"${it.server.name}\" numLibraries=\"${it.numLibraries}\"/></Invite>"
            } + "</MediaContainer>", "application/xml")
            p.startsWith("/api/invites/requests/") && c.method == "PUT" -> {
                val inv = invites.firstOrNull { it.id.toString() == p.substringAfterLast('/') } ?: return c.text(404, "no invite")
                invites -= inv
                if (q["server"] == "1") shared += inv.server
                c.send(200)
            }
            else -> c.text(404, "unknown")
        }
    }

    /** Password sign-in: 401 with code 1029 until the two-factor code is given; a wrong password is refused. */
    private fun signIn(c: Call, user: String?, pass: String?, code: String, legacy: Boolean) {
        fun error(n: Int, msg: String) = c.json(401, obj("errors" to listOf(obj("code" to n, "message" to msg, "status" to 401))))
        if (!user.equals(login, ignoreCase = true) || pass != password) return error(1001, "User could not be authenticated")
        val need = twoFactorCode
        if (need != null && code.isBlank()) return error(1029, "Please enter the verification code")
        if (need != null && code.trim() != need) return error(1030, "Invalid verification code")
        val account = obj("id" to 1, "username" to "demo", "email" to login, "authToken" to accountToken)
        c.json(201, if (legacy) obj("user" to account) else account)
    }
}
