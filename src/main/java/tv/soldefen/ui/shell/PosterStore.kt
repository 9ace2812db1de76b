package tv.soldefen.ui.shell

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Cache of posters and art, on disk under [cacheDir]/posters and in memory. An image is stored
 * under its key ("ratingKey", "art-ratingKey", "role-…") for one path; a new path for the same key
 * replaces it. Images load through [http], trying the urls in order.
 */
class PosterStore(cacheDir: File, private val http: OkHttpClient) {
    private val dir = File(cacheDir, "posters").apply { mkdirs() }
    private val memory = object : LruCache<String, Pair<String, Bitmap>>(
        (Runtime.getRuntime().maxMemory() / 8).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
    ) {
        override fun sizeOf(key: String, value: Pair<String, Bitmap>) = value.second.byteCount.coerceAtLeast(1)
    }
    private val gate = Semaphore(4)

    private fun prefix(key: String) = key.replace(Regex("[^A-Za-z0-9._-]"), "_") + "@"
    private fun file(key: String, path: String) = File(dir, prefix(key) + Integer.toHexString(path.hashCode()))

    /** The image already held for [key] at [path], from memory or disk; null when there is none. */
    fun peek(key: String, path: String): Bitmap? {
        memory.get(key)?.let { (p, b) -> if (p == path) return b }
        val f = file(key, path)
        if (!f.isFile) return null
        val b = BitmapFactory.decodeFile(f.path) ?: return null
        memory.put(key, path to b)
        return b
    }

    /** Gives [onLoaded] the image for [key] at [path]: from the cache, else from the first url that serves one. */
    suspend fun load(key: String, path: String, urls: List<String>, onLoaded: (Bitmap?) -> Unit) {
        onLoaded(withContext(Dispatchers.IO) { gate.withPermit { fetch(key, path, urls) } })
    }

    /** Brings each (ratingKey, thumb path, urls) into the cache, a few at a time. */
    suspend fun prefetch(items: List<Triple<String, String, List<String>>>) = withContext(Dispatchers.IO) {
        coroutineScope {
            items.filter { it.second.isNotBlank() && !file(it.first, it.second).isFile }
                .distinctBy { it.first }
                .map { (key, path, urls) -> async { gate.withPermit { fetch(key, path, urls) } } }
                .awaitAll()
        }
        Unit
    }

    /**
     * Records the rating keys a full listing of section [sectionKey] holds, and drops the posters
     * and art of those that left it since the last listing.
     */
    fun syncSection(sectionKey: String, ratingKeys: Set<String>) {
        val list = File(dir, "section-" + prefix(sectionKey) + ".txt")
        val before = if (list.isFile) list.readLines().filter { it.isNotBlank() }.toSet() else emptySet()
        for (gone in before - ratingKeys) {
            forget(gone)
            forget("art-$gone")
        }
        list.writeText(ratingKeys.joinToString("\n"))
    }

    private fun forget(key: String) {
        memory.remove(key)
        val p = prefix(key)
        dir.listFiles { f -> f.name.startsWith(p) }?.forEach { it.delete() }
    }

    private fun fetch(key: String, path: String, urls: List<String>): Bitmap? {
        if (path.isBlank()) return null
        peek(key, path)?.let { return it }
        for (url in urls) {
            val bytes = runCatching {
                http.newCall(Request.Builder().url(url).build()).execute().use { r ->
                    if (r.isSuccessful) r.body?.bytes() else null
                }
            }.getOrNull() ?: continue
            val b = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: continue
            forget(key)
            val f = file(key, path)
            val tmp = File(dir, f.name + ".part")
            runCatching { tmp.writeBytes(bytes); tmp.renameTo(f) }
            memory.put(key, path to b)
            return b
        }
        return null
    }
}
