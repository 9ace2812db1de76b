package tv.soldefen.common

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * The one setting that points the fixed outside addresses the code names (plex.tv, app.plex.tv,
 * discover.provider.plex.tv, api.github.com) at other servers, such as the stand-ins in stubs/: the
 * JVM system property `soldefen.hosts`, a comma list of `host=base URL`, for example
 * `plex.tv=http://127.0.0.1:40123,api.github.com=http://127.0.0.1:40126`. Unset, every request keeps
 * its address. Applied as an interceptor on the clients that reach those hosts.
 */
object OutsideHosts : Interceptor {
    const val PROPERTY = "soldefen.hosts"

    /** [url] on the base its host is mapped to, path and query kept; [url] itself when unmapped. */
    fun map(url: HttpUrl): HttpUrl {
        val base = System.getProperty(PROPERTY).orEmpty().split(',')
            .map { it.split('=', limit = 2) }
            .firstOrNull { it.size == 2 && it[0].trim() == url.host }
            ?.get(1)?.trim()?.toHttpUrlOrNull() ?: return url
        return url.newBuilder().scheme(base.scheme).host(base.host).port(base.port)
            .encodedPath(base.encodedPath.trimEnd('/') + url.encodedPath).build()
    }

    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().let { it.newBuilder().url(map(it.url)).build() })
}
