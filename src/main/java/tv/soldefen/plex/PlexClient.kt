package tv.soldefen.plex

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import tv.soldefen.common.OutsideHosts
import tv.soldefen.plex.model.DirectoryBox
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.MetadataBox
import tv.soldefen.plex.model.PlexResource
import tv.soldefen.plex.model.RoleItem
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.plex.model.SettingBox
import tv.soldefen.plex.model.Wrapped

/**
 * Client Plex : plex.tv (ressources/invitations) + serveurs
 * (bibliothèque, métadonnées, timeline, statut de lecture).
 */
class PlexClient(
    private val clientId: String,
    private val deviceName: String = "Soldefen Android",
    private val http: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(OutsideHosts)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build(),
    private val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    },
) {
    /**
     * Progression (octets lus, taille annoncée) de chaque réponse lue par [get] ;
     * les erreurs levées par le rappel sont ignorées.
     */
    @Volatile
    var onBytes: ((bytesRead: Long, contentLength: Long) -> Unit)? = null

    // ─── plex.tv : ressources (serveurs que le compte peut voir) ──────────────

    fun resources(token: String): List<PlexResource> {
        val url = PLEX_TV_RESOURCES.toHttpUrl().newBuilder()
            .addQueryParameter("includeHttps", "1")
            .addQueryParameter("includeRelay", "1")
            .build()
        val body = get(url.toString(), token)
        val root = json.parseToJsonElement(body)
        return if (root is JsonArray) {
            json.decodeFromJsonElement(ListSerializer(PlexResource.serializer()), root)
        } else {
            emptyList()
        }
    }

    // ─── plex.tv : invitations en attente ─────────────────────────────────────

    /** GET /api/invites/requests (XML) — invitations en attente. */
    fun invites(token: String): List<PlexInvite> {
        val req = PlexHeaders.apply(
            Request.Builder().url("https://plex.tv/api/invites/requests").get(),
            clientId,
            token,
            deviceName,
        ).header("Accept", "application/xml").build()
        val body = http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("Plex ${r.code}")
            r.body?.string().orEmpty()
        }
        // <Invite …> … <Server … /> … </Invite>
        val inviteRe = Regex("<Invite\\b([^>]*?)(?:/>|>(.*?)</Invite>)", RegexOption.DOT_MATCHES_ALL)
        return inviteRe.findAll(body).mapNotNull { m ->
            val attrs = invitesAttrs(m.groupValues[1])
            val id = attrs[""] ?: return@mapNotNull null
            val server = Regex("<Server\\b([^>]*)").find(m.groupValues[2])?.let {
                invitesAttrs(it.groupValues[1])
            }
            PlexInvite(
                id = id,
                name = attrs["friendlyName"]?.takeIf { it.isNotBlank() }
                    ?: attrs["username"]?.takeIf { it.isNotBlank() }
                    ?: attrs["email"].orEmpty(),
                email = attrs["email"].orEmpty(),
                friend = attrs["friend"] == "1",
                home = attrs["home"] == "1",
                server = attrs["server"] == "1",
                serverName = server?.get("name").orEmpty(),
                libraries = server?.get("numLibraries")?.toIntOrNull() ?: 0,
            )
        }.toList()
    }

    private fun invitesUnescape(s: String): String = s
        .replace("&quot;", "\"").replace("&apos;", "'")
        .replace("", "<").replace("", ">").replace("", "&")

    /** Attributs d'une balise XML, valeurs déséchappées. */
    private fun invitesAttrs(s: String): Map<String, String> =
        Regex("").findAll(s).associate { it.groupValues[1] to invitesUnescape(it.groupValues[2]) }

    /**
     * Accepte une invitation partagée, avec les drapeaux friend/home/server de l'invitation.
     */
    fun acceptInvite(token: String, invite: PlexInvite) {
        val url = "https://plex.tv/api/invites/requests/${invite.id}".toHttpUrl().newBuilder()
            .addQueryParameter("friend", if (invite.friend) "1" else "0")
            .addQueryParameter("home", if (invite.home) "1" else "0")
            .addQueryParameter("server", if (invite.server) "1" else "0")
            .build()
        val req = PlexHeaders.apply(
            Request.Builder().url(url).put(ByteArray(0).toRequestBody()),
            clientId,
            token,
            deviceName,
        ).build()
        http.newCall(req).execute().use { r -> if (!r.isSuccessful) throw IOException("Plex ${r.code}") }
    }

    // ─── Sélection des endpoints (local → relais) ─────────────────────────────

    /**
     * Garde les serveurs (propres d'abord), leur jeton propre et leur meilleure URL
     * (hors relais d'abord, puis locale d'abord), les autres URL en repli (cf. [reach]).
     */
    fun chooseServers(resources: List<PlexResource>): List<ServerEndpoint> {
        val servers = resources.filter { it.isServer && it.accessToken.isNotBlank() }
        return (servers.filter { it.owned } + servers.filter { !it.owned }).mapNotNull { res ->
            val ranked = res.connections
                .filter { it.uri.isNotBlank() }
                .sortedWith(compareBy({ it.relay }, { !it.local }))
            val best = ranked.firstOrNull() ?: return@mapNotNull null
            val alternates = ranked.drop(1).map { it.uri }.distinct()
            ServerEndpoint(
                name = res.name.ifBlank { "Serveur" },
                clientIdentifier = res.clientIdentifier,
                accessToken = res.accessToken,
                uri = best.uri,
                owned = res.owned,
                alternates = alternates,
            )
        }
    }

    /**
     * Retient la première URL qui répond (/identity) parmi l'URL retenue et ses
     * alternatives, avec un timeout court ; null si aucune URL ne répond.
     */
    fun reach(server: ServerEndpoint): ServerEndpoint? {
        val probe = http.newBuilder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build()
        val candidates = (listOf(server.uri) + server.alternates).distinct()
        for (u in candidates) {
            val ok = runCatching {
                val req = PlexHeaders.apply(
                    Request.Builder().url("$u/identity").get(),
                    clientId,
                    server.accessToken,
                    deviceName,
                ).build()
                probe.newCall(req).execute().use { it.isSuccessful }
            }.getOrDefault(false)
            if (ok) return server.copy(uri = u, alternates = candidates.filter { it != u })
        }
        return null
    }

    // ─── Bibliothèque ──────────────────────────────────────────────────────────

    fun sections(server: ServerEndpoint): List<LibrarySection> {
        val body = get("${server.uri}/library/sections", server.accessToken)
        val c = json.decodeFromString<Wrapped<DirectoryBox>>(body).mediaContainer
        return (c?.directory ?: emptyList()).filter { it.type == "movie" || it.type == "show" }
    }

    fun onDeck(server: ServerEndpoint, sectionKey: String): List<Metadata> =
        metadataList(get("${server.uri}/library/sections/$sectionKey/onDeck", server.accessToken))

    fun recentlyAdded(server: ServerEndpoint, sectionKey: String, size: Int = 24): List<Metadata> =
        metadataList(
            get(
                sized("${server.uri}/library/sections/$sectionKey/recentlyAdded", size),
                server.accessToken,
            ),
        )

    /** Les plus souvent vus de la section (compteur de lectures desc). */
    fun mostWatched(server: ServerEndpoint, sectionKey: String): List<Metadata> =
        metadataList(
            get(
                sized("${server.uri}/library/sections/$sectionKey/all?sort=viewCount:desc"),
                server.accessToken,
            ),
        )

    /** Les déjà-vus de la section, du plus récemment lu au plus ancien. */
    fun watched(server: ServerEndpoint, sectionKey: String): List<Metadata> =
        metadataList(
            get(
                sized("${server.uri}/library/sections/$sectionKey/all?unwatched=0&sort=lastViewedAt:desc"),
                server.accessToken,
            ),
        )

    /** Collections de la section. */
    fun collections(server: ServerEndpoint, sectionKey: String): List<Metadata> =
        metadataList(get("${server.uri}/library/sections/$sectionKey/collections", server.accessToken))

    /** Épisode à regarder d'une série (son onDeck) ; null en cas d'échec. */
    fun showOnDeck(server: ServerEndpoint, showKey: String): Metadata? =
        runCatching {
            metadataList(get("${server.uri}/library/metadata/$showKey/onDeck", server.accessToken)).firstOrNull()
        }.getOrNull()

    /** Tous les épisodes d'une série. */
    fun allEpisodes(server: ServerEndpoint, showKey: String): List<Metadata> =
        metadataList(get("${server.uri}/library/metadata/$showKey/allLeaves", server.accessToken))

    /**
     * Sources (URL complètes + jeton en query string) d'une image large :
     * transcode aux dimensions demandées, puis image brute.
     */
    fun wideSources(server: ServerEndpoint, path: String?, width: Int = 320, height: Int = 180): List<String> {
        if (path.isNullOrBlank()) return emptyList()
        val tok = URLEncoder.encode(server.accessToken, "UTF-8")
        val p = URLEncoder.encode(path, "UTF-8")
        return listOf(
            "${server.uri}/photo/:/transcode?width=$width&height=$height&minSize=1&upscale=1&url=$p&X-Plex-Token=$tok",
            if (path.startsWith("http")) path else "${server.uri}$path?X-Plex-Token=$tok",
        )
    }

    /** Ajoute la pagination Plex : les [size] premiers éléments. */
    private fun sized(url: String, size: Int = 24): String =
        "$url${if ('?' in url) '&' else '?'}X-Plex-Container-Start=0&X-Plex-Container-Size=$size"

    fun items(server: ServerEndpoint, sectionKey: String): List<Metadata> =
        metadataList(get("${server.uri}/library/sections/$sectionKey/all", server.accessToken))

    fun children(server: ServerEndpoint, ratingKey: String): List<Metadata> =
        metadataList(get("${server.uri}/library/metadata/$ratingKey/children", server.accessToken))

    /** Métadonnées d'un élément. */
    fun metadata(server: ServerEndpoint, ratingKey: String): Metadata? =
        metadataList(
            get("${server.uri}/library/metadata/$ratingKey", server.accessToken, language = ""),
        ).firstOrNull()

    /** Extras Plex d'un élément : /library/metadata/<id>/extras. */
    fun extras(server: ServerEndpoint, ratingKey: String): List<Metadata> =
        metadataList(get("${server.uri}/library/metadata/$ratingKey/extras", server.accessToken))

    /** Valeur d'un réglage serveur (:/prefs). On tente d'abord le décodage JSON, puis on
     *  extrait la valeur du setting par son id directement dans le corps brut ; null en cas d'échec. */
    fun preference(server: ServerEndpoint, id: String): String? = runCatching {
        val body = get("${server.uri}/:/prefs", server.accessToken)
        val fromJson = runCatching {
            val c = json.decodeFromString<Wrapped<SettingBox>>(body).mediaContainer
            c?.setting?.firstOrNull { it.id.equals(id, ignoreCase = true) }?.value
        }.getOrNull()
        fromJson?.takeIf { it.isNotBlank() } ?: PrefValue.extract(body, id)
    }.getOrNull()

    /**
     * File de lecture « cinéma » (POST /playQueues) : extras puis le film, sans lecture
     * continue (continuous=0). Renvoie les éléments de la file en métadonnées.
     */
    fun cinemaQueue(server: ServerEndpoint, ratingKey: String, trailerCount: Int): List<Metadata> {
        val uri = "server://${server.clientIdentifier}/com.plexapp.plugins.library/library/metadata/$ratingKey"
        // extrasPrefixCount : nombre d'extras placés avant le film.
        val body = post(
            "${server.uri}/playQueues".toHttpUrl().newBuilder()
                .addQueryParameter("type", "video")
                .addQueryParameter("uri", uri)
                .addQueryParameter("continuous", "0")
                .addQueryParameter("shuffle", "0")
                .addQueryParameter("repeat", "0")
                .addQueryParameter("includeChapters", "1")
                .addQueryParameter("includeRelated", "0")
                .addQueryParameter("extrasPrefixCount", trailerCount.coerceAtLeast(0).toString())
                .build().toString(),
            server.accessToken,
        )
        return metadataList(body)
    }

    // ─── Lecture : timeline, marqueurs, statut ────────────────────────────────

    fun timeline(
        server: ServerEndpoint,
        ratingKey: String,
        state: String,
        timeMs: Long,
        durationMs: Long,
        sessionId: String = "",
    ) {
        val u = "${server.uri}/:/timeline".toHttpUrl().newBuilder()
            .addQueryParameter("ratingKey", ratingKey)
            .addQueryParameter("key", "/library/metadata/$ratingKey")
            .addQueryParameter("state", state)
            .addQueryParameter("", "1")
            .addQueryParameter("time", timeMs.coerceAtLeast(0).toString())
            .addQueryParameter("duration", durationMs.coerceAtLeast(0).toString())
            .build()
        val extra = if (sessionId.isBlank()) emptyMap() else mapOf("X-Plex-Session-Identifier" to sessionId)
        runCatching { get(u.toString(), server.accessToken, extra = extra) } // best effort
    }

    fun setWatched(server: ServerEndpoint, ratingKey: String, watched: Boolean) {
        val action = if (watched) "scrobble" else "unscrobble"
        get("${server.uri}/:/$action?identifier=com.plexapp.plugins.library&key=$ratingKey", server.accessToken)
    }

    /** Takes [item] off the progress rows (the shell's forget menu): marks it unwatched; throws on failure. */
    fun removeFromContinueWatching(server: ServerEndpoint, item: Metadata) = setWatched(server, item.ratingKey, false)

    // ─── Detail pages (ui/detail): their requests, through the page helpers ─────

    /** Seasons of a show; empty when the request fails. */
    fun seasons(server: ServerEndpoint, show: Metadata): List<Metadata> = tv.soldefen.ui.detail.loadChildren(this, server, show)

    /** Episodes of a season; empty when the request fails. */
    fun episodes(server: ServerEndpoint, season: Metadata): List<Metadata> = tv.soldefen.ui.detail.loadChildren(this, server, season)

    /** The show's on-deck episode, else its first unwatched one, else its first. */
    fun nextUp(server: ServerEndpoint, show: Metadata): Metadata? = tv.soldefen.ui.detail.findOnDeckOrFirstEpisode(this, server, show)

    /** The extra that loops behind the item's page; null when there is none. */
    fun backgroundClip(server: ServerEndpoint, item: Metadata): Metadata? = tv.soldefen.ui.detail.loadExtras(this, server, null, item)

    /** The item's full metadata; null when the request fails. */
    fun detailed(server: ServerEndpoint, item: Metadata): Metadata? = tv.soldefen.ui.detail.loadDetailedMetadata(this, server, item)

    /** Marks an item watched off the calling (UI) thread. */
    fun setSeen(server: ServerEndpoint, ratingKey: String) {
        Thread { runCatching { setWatched(server, ratingKey, true) } }.start()
    }

    /** Marks an item unwatched off the calling (UI) thread. */
    fun setUnseen(server: ServerEndpoint, ratingKey: String) {
        Thread { runCatching { setWatched(server, ratingKey, false) } }.start()
    }

    /** Libère un transcodage universel côté serveur (arrêt de lecture). */
    fun stopTranscode(server: ServerEndpoint, session: String) {
        if (session.isBlank()) return
        val u = "${server.uri}/video/:/transcode/universal/stop".toHttpUrl().newBuilder()
            .addQueryParameter("session", session)
            .build().toString()
        runCatching { get(u, server.accessToken) }
    }

    /**
     * Choisit la piste audio pour TOUTES les parties du média
     * (`/library/parts/{partId}?audioStreamID=..&allParts=1`). Le statut de la
     * réponse est ignoré.
     */
    fun setAudioStream(server: ServerEndpoint, partId: Long, streamId: Int) {
        if (partId <= 0 || streamId <= 0) return
        val url = "${server.uri}/library/parts/$partId".toHttpUrl().newBuilder()
            .addQueryParameter("audioStreamID", streamId.toString())
            .addQueryParameter("allParts", "1")
            .build()
        val req = PlexHeaders.apply(
            Request.Builder().url(url).put(ByteArray(0).toRequestBody()),
            clientId,
            server.accessToken,
            deviceName,
        ).build()
        http.newCall(req).execute().use { }
    }

    /**
     * Choisit la piste sous-titres pour toutes les parties
     * (`subtitleStreamID=0` = aucune). Renvoie true si le serveur a accepté.
     */
    fun setSubtitleStream(server: ServerEndpoint, partId: Long, streamId: Int): Boolean {
        if (partId <= 0 || streamId < 0) return false
        val url = "${server.uri}/library/parts/$partId".toHttpUrl().newBuilder()
            .addQueryParameter("subtitleStreamID", streamId.toString())
            .addQueryParameter("allParts", "1")
            .build()
        val req = PlexHeaders.apply(
            Request.Builder().url(url).put(ByteArray(0).toRequestBody()),
            clientId,
            server.accessToken,
            deviceName,
        ).build()
        return http.newCall(req).execute().use { it.isSuccessful }
    }

    /**
     * Fiche d'un acteur : biographie + filmographie (films/séries).
     *
     * - Bio et filmographie : Plex Discover (jeton du compte), si l'acteur a un tagKey.
     * - Repli : films/séries des sections du serveur où joue l'acteur (actor=<roleId>),
     *   triés par note du public.
     */
    fun person(server: ServerEndpoint, role: RoleItem, accountToken: String): PersonInfo {
        val tag = role.tagKey.trim()
        val cloud = if (tag.isBlank() || accountToken.isBlank()) null else http.newBuilder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
        val bio = if (cloud == null) "" else runCatching {
            personCloud(tag, cloud, accountToken, "").firstOrNull()?.get("summary")
                ?.jsonPrimitive?.contentOrNull.orEmpty()
        }.getOrDefault("")
        // Filmographie connue de Discover (/media), films et séries seulement.
        val discoverWorks = if (cloud != null) {
            runCatching {
                personCloud(tag, cloud, accountToken, "/media")
                    .filter { it["type"]?.jsonPrimitive?.contentOrNull.orEmpty().let { t -> t == "movie" || t == "show" } }
                    .mapNotNull { m ->
                        val title = m["title"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                            ?: return@mapNotNull null
                        val thumb = m["thumb"]?.jsonPrimitive?.contentOrNull.orEmpty()
                        PersonWork(title, m["year"]?.jsonPrimitive?.intOrNull ?: 0,
                            if (thumb.startsWith("http")) listOf(thumb) else emptyList())
                    }
                    .take(12)
            }.getOrDefault(emptyList())
        } else emptyList()
        // Repli local : sections non personnelles du serveur, filtrées par acteur.
        val fromLibrary = discoverWorks.isEmpty() && role.id > 0L
        val works = if (discoverWorks.isNotEmpty()) discoverWorks else if (role.id > 0L) runCatching {
            sections(server).filter { !it.personal }.flatMap { section ->
                runCatching { metadataList(get(sized("${server.uri}/library/sections/${section.key}/all?actor=${role.id}", 12), server.accessToken)) }
                    .getOrDefault(emptyList())
            }
                .sortedByDescending { it.audienceRating }
                .take(12)
                .map { m -> PersonWork(m.title, m.year, thumbSources(server, m.thumb)) }
        }.getOrDefault(emptyList()) else emptyList()
        return PersonInfo(
            bio = bio.trim(),
            works = works,
            worksInLibrary = fromLibrary && works.isNotEmpty(),
        )
    }

    private fun personCloud(tag: String, cloud: OkHttpClient, accountToken: String, path: String): List<JsonObject> {
        val req = PlexHeaders.apply(
            Request.Builder().url("https://discover.provider.plex.tv/library/people/${URLEncoder.encode(tag, "UTF-8")}$path").get(),
            clientId, accountToken, deviceName,
        ).header("X-Plex-Language", "").header("Accept-Language", "").build()
        val body = cloud.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("Plex ${r.code}")
            r.body?.string().orEmpty()
        }
        return json.parseToJsonElement(body).jsonObject["MediaContainer"]
            ?.jsonObject?.get("Metadata")?.jsonArray?.map { it.jsonObject }.orEmpty()
    }

    /**
     * URL directe (avec jeton) vers un fichier du serveur ; `null` si chemin absent.
     */
    fun fileUrl(server: ServerEndpoint, path: String?): String? {
        if (path.isNullOrBlank()) return null
        val p = if (path.startsWith("http")) path else server.uri + path
        val sep = if ('?' in p) '&' else '?'
        return "$p${sep}X-Plex-Token=${URLEncoder.encode(server.accessToken, "UTF-8")}"
    }

    /** Sources (URL complètes + jeton) pour une affiche : transcode, puis image brute. */
    fun thumbSources(server: ServerEndpoint, path: String?): List<String> {
        if (path.isNullOrBlank()) return emptyList()
        if (path.startsWith("http")) {
            // URL absolue : on y ajoute seulement le jeton.
            return listOf(path.toHttpUrl().newBuilder()
                .addQueryParameter("X-Plex-Token", server.accessToken).build().toString())
        }
        // Jeton passé en query string.
        val tok = URLEncoder.encode(server.accessToken, "UTF-8")
        val p = URLEncoder.encode(path, "UTF-8")
        return listOf(
            "${server.uri}/photo/:/transcode?width=240&height=360&minSize=1&upscale=1&url=${p}&X-Plex-Token=$tok",
            "${server.uri}$path?X-Plex-Token=$tok",
        )
    }

    // ─── Parsing + HTTP ────────────────────────────────────────────────────────

    private fun metadataList(raw: String): List<Metadata> =
        json.decodeFromString<Wrapped<MetadataBox>>(raw).mediaContainer?.metadata ?: emptyList()

    private fun post(url: String, token: String): String = get(url, token, post = true)

    private fun get(
        url: String,
        token: String,
        language: String? = null,
        extra: Map<String, String> = emptyMap(),
        post: Boolean = false,
    ): String {
        val base = if (post) Request.Builder().url(url).post(ByteArray(0).toRequestBody()) else Request.Builder().url(url).get()
        val req = PlexHeaders.apply(base, clientId, token, deviceName)
            .apply {
                if (!language.isNullOrBlank()) header("X-Plex-Language", language)
                extra.forEach { (k, v) -> header(k, v) }
            }
            .build()
        return http.newCall(req).execute().use { r ->
            // Lecture au fil (pour le compteur réseau) au lieu d'un `.string()` direct.
            val src = r.body?.source() ?: throw IOException("Plex ${r.code}")
            val total = r.body?.contentLength() ?: -1L
            val buffer = Buffer()
            var read = 0L
            while (true) {
                val n = src.read(buffer, 8192)
                if (n == -1L) break
                read += n
                runCatching { onBytes?.invoke(read, total) }
            }
            val raw = buffer.readUtf8()
            if (!r.isSuccessful) throw IOException("Plex ${r.code}")
            raw
        }
    }

    private companion object {
        // Serveurs du compte (dont ceux partagés) + leurs jetons/URL.
        const val PLEX_TV_RESOURCES = "https://plex.tv/api/v2/resources"
    }
}
