/*
 * Obtains a Plex auth token either through the PIN flow or by direct login. createPin posts to the
 * pins endpoint and poll reads one pin by id and code. Both go through executePin, which fails on
 * a non-2xx reply and otherwise decodes the body as a PinChallenge. webAuthUrl builds the browser
 * link for that same code. signIn sends one login form first to the v2 endpoint and then to the
 * legacy one, returns the first token extractToken finds, and collects each failure for its final
 * error.
 */
package tv.soldefen.plex.auth

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import kotlin.io.use
import kotlinx.serialization.json.Json
import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.HttpUrl.Companion.toHttpUrl
import tv.soldefen.plex.PlexHeaders

class PinAuthClient(
    private val http: OkHttpClient,
    private val clientId: String,
    private val deviceName: String = "Soldefen Android",
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    fun createPin(strong: Boolean = false): PinChallenge {
        val url = "https://plex.tv/api/v2/pins".toHttpUrl().newBuilder()
            .addQueryParameter("strong", if (strong) "true" else "false")
            .build()
        // An empty form body is passed because OkHttp's post needs a non-null request body.
        val request = PlexHeaders.apply(Request.Builder().url(url).post(FormBody.Builder().build()), clientId, deviceName = deviceName)
            .build()
        return executePin(request)
    }

    fun poll(pinId: Long, code: String): PinChallenge {
        val url = "https://plex.tv/api/v2/pins/$pinId".toHttpUrl().newBuilder()
            .addQueryParameter("code", code)
            .build()
        val request = PlexHeaders.apply(Request.Builder().url(url).get(), clientId, deviceName = deviceName).build()
        return executePin(request)
    }

    @Throws(UnsupportedEncodingException::class)
    fun webAuthUrl(code: String): String {
        // Both values are percent-encoded so they stay intact inside the URL fragment; the fixed
        // context part is already encoded, %5B and %5D being the brackets.
        val client = URLEncoder.encode(clientId, "UTF-8")
        val c = URLEncoder.encode(code, "UTF-8")
        return "https://app.plex.tv/auth#?clientID=$client&code=$c&context%5Bdevice%5D%5Bproduct%5D=Soldefen"
    }

    /**
     * Connexion classique e-mail/mot de passe (gère la 2FA).
     * Essaie d'abord l'endpoint v2 (JSON), puis l'endpoint hérité si besoin.
     */
    fun signIn(login: String, password: String, verificationCode: String = ""): String {
        val form = FormBody.Builder()
            .add("login", login)
            .add("password", password)
            .add("noPrompt", "true")
        // The verification code is only sent when it is not blank, and it is trimmed first.
        if (verificationCode.isNotBlank()) form.add("verificationCode", verificationCode.trim())
        val body = form.build()

        // Both requests share one form body. The legacy request also sends Basic credentials whose
        // password has the trimmed code appended, so password secret with code 123456 is sent as
        // secret123456.
        val v2 = PlexHeaders.apply(
            Request.Builder().url("https://plex.tv/api/v2/users/signin").post(body),
            clientId, deviceName = deviceName,
        ).build()
        // Secours : ancien endpoint en mot de passe Basic.
        val classic = PlexHeaders.apply(
            Request.Builder().url("https://plex.tv/users/sign_in.json").post(body)
                .header("Authorization", Credentials.basic(login, password + verificationCode.trim()))
                .header("X-Plex-Username", login),
            clientId, deviceName = deviceName,
        ).build()

        val errors = mutableListOf<String>()
        // Requests run in order, and the first reply with a non-blank token ends the method.
        for (req in listOf(v2, classic)) {
            http.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // A 401 when no code was given, whose body contains 1029 or "verification" in
                    // any case, throws TwoFactorRequired at once instead of trying the next
                    // endpoint.
                    if (resp.code == 401 && verificationCode.isBlank() &&
                        (raw.contains("1029") || raw.contains("verification", true))
                    ) throw TwoFactorRequired()
                    errors.add("${resp.code}")
                    // return@use leaves only this response's block, so the loop goes on to the
                    // next request.
                    return@use
                }
                val token = extractToken(raw)
                if (!token.isNullOrBlank()) return token
                errors.add("jeton absent")
            }
        }
        // Reached only when both attempts fail. For example, a 403 followed by a reply with no
        // token gives "Connexion refusée (403, jeton absent)".
        throw IOException("Connexion refusée (${errors.joinToString()}). Si le compte a la 2FA, utilisez le code plex.tv/link.")
    }

    private fun extractToken(raw: String): String? {
        // Tries the v2 shape first, then the nested user.authToken shape. runCatching swallows
        // decode errors, so an unparseable body yields null.
        runCatching { json.decodeFromString<SignInResponse>(raw).authToken }.getOrNull()
            ?.let { return it }
        runCatching { json.decodeFromString<ClassicSignIn>(raw).user?.authToken }.getOrNull()
            ?.let { return it }
        return null
    }

    private fun executePin(request: Request): PinChallenge {
        http.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // The body is read before the status check, but an error reply only reports its status
            // code.
            if (!response.isSuccessful) throw IOException("Plex PIN ${response.code}")
            return json.decodeFromString(PinChallenge.serializer(), raw)
        }
    }
}
