package tv.soldefen.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.max
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import org.json.JSONObject

/** Mise à jour manuelle depuis la dernière release GitHub : interroge l'API, compare les
 *  versions avec [newer], télécharge l'APK et l'installe via PackageInstaller, avec
 *  l'installateur classique (ACTION_VIEW) en secours. */
class AppUpdate(private val http: OkHttpClient) {

    // Client dédié au téléchargement : HTTP/1.1, sans timeout d'appel global.
    private val downloader by lazy {
        // No callTimeout, so a large APK is never cut off by a global deadline. Only a 30 s
        // silence between reads fails the download.
        OkHttpClient.Builder()
            .protocols(listOf(Protocol.HTTP_1_1))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /** Release GitHub plus récente que [localVersion], ou null s'il n'y en a pas (ou pas d'APK). */
    fun latest(localVersion: String): UpdateOffer? = githubLatest(localVersion)

    private fun githubLatest(localVersion: String): UpdateOffer? {
        val request = Request.Builder()
            .url("https://api.github.com/repos/example-dev/soldefen-android/releases/latest")
            .header("Accept", "application/vnd.github+json")
            .header("User-Agent", "Soldefen")
            .get().build()
        // execute() blocks, so this must run off the main thread.
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            // A blank body makes JSONObject throw, and that exception leaves latest() uncaught.
            val json = JSONObject(response.body?.string().orEmpty())
            val tag = json.optString("tag_name")
            if (!newer(tag, localVersion)) return null
            val assets = json.optJSONArray("assets") ?: return null
            var url = ""
            for (i in 0 until assets.length()) {
                val asset = assets.getJSONObject(i)
                val name = asset.optString("name")
                // Every ".apk" asset overwrites url, so the last one in the list wins.
                if (name.endsWith(".apk")) url = asset.optString("browser_download_url")
            }
            if (url.isBlank()) return null
            // Numéro propre : on retire le "v" du tag GitHub ("v0.1.0-build.48" -> "0.1.0-build.48").
            return UpdateOffer(tag.removePrefix("v"), url)
        }
    }

    fun download(
        url: String,
        dest: File,
        stats: DownloadStats = DownloadStats(),
        onProgress: (read: Long, total: Long, mbps: Double) -> Unit = { _, _, _ -> },
    ) {
        val request = Request.Builder().url(url).header("User-Agent", "Soldefen").get().build()
        downloader.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Téléchargement ${response.code}")
            stats.protocol = response.protocol.toString()
            stats.host = response.request.url.host
            val body = response.body ?: throw IllegalStateException("Téléchargement vide")
            val total = body.contentLength()
            var read = 0L
            var windowRead = 0L
            var windowStart = System.nanoTime()
            dest.outputStream().use { output ->
                body.byteStream().use { input ->
                    // 256 Ko par lecture.
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        // Temps passé À ATTENDRE (réseau) vs À ÉCRIRE (disque) : dit qui tient le débit.
                        var t = System.nanoTime()
                        val n = input.read(buffer)
                        // Milliseconds are truncated on each read.
                        stats.readMs += (System.nanoTime() - t) / 1_000_000
                        if (n < 0) break
                        t = System.nanoTime()
                        output.write(buffer, 0, n)
                        stats.writeMs += (System.nanoTime() - t) / 1_000_000
                        read += n
                        windowRead += n
                        val now = System.nanoTime()
                        val elapsed = now - windowStart
                        // Débit mesuré sur des fenêtres d'au moins 2 s.
                        if (elapsed >= 2_000_000_000L) {
                            // Mebibytes per second over the window. For example, 20 MiB in 2.5 s
                            // gives 8.0 Mo/s. stats.last keeps its previous value until a window
                            // closes.
                            val mbps = (windowRead / 1_048_576.0) / (elapsed / 1e9)
                            stats.last = mbps
                            if (mbps > stats.peak) stats.peak = mbps
                            windowRead = 0
                            windowStart = now
                        }
                        // Progress is reported only when the length is known (contentLength is -1
                        // otherwise). This keeps the division in fetchAndInstall from using a zero
                        // or negative total.
                        if (total > 0) onProgress(read, total, stats.last)
                    }
                }
            }
            // The size check also needs a known length. With an unknown length, a truncated file
            // is caught later by checkApk.
            if (total > 0 && read != total) throw IllegalStateException("Téléchargement incomplet")
        }
    }

    /** Télécharge l'APK de [offer], le vérifie puis lance son installation. Retourne le message
     *  à afficher, suivi du bilan des délais et du débit.
     *  [onProgress] = fraction du téléchargement (0..1) ; [onDetail] = détail textuel du débit. */
    fun fetchAndInstall(
        context: Context,
        offer: UpdateOffer,
        onDetail: (String) -> Unit,
        onProgress: (Float) -> Unit,
    ): String {
        // Cleared first so a failed run never shows the timing of an earlier one.
        UpdateBus.timing = ""
        return try {
            // APK unique écrasé à chaque mise à jour.
            val apk = File(context.cacheDir, "soldefen-update.apk")
            val started = System.currentTimeMillis()
            var lastTick = 0L
            val stats = DownloadStats()
            download(offer.url, apk, stats) { read, total, mbps ->
                onProgress(read.toFloat() / total.toFloat())
                val now = System.currentTimeMillis()
                // At most one text update every 500 ms, but the final chunk (read == total) is
                // always shown.
                if (now - lastTick >= 500 || read == total) {
                    lastTick = now
                    val mo = read / 1_048_576.0
                    // The average is the total received divided by the elapsed seconds. The 0.1 s
                    // floor avoids dividing by zero on the first tick.
                    onDetail(String.format(
                        "%.0f / %.0f Mo · %.1f Mo/s (moyenne %.1f) · %s",
                        mo, total / 1_048_576.0, mbps, mo / ((now - started) / 1000.0).coerceAtLeast(0.1),
                        stats.protocol,
                    ))
                }
            }
            // On ne lance l'installateur que si le fichier téléchargé est bien le build annoncé.
            checkApk(context, apk, offer.version)
            val downloadedAt = System.currentTimeMillis()
            onProgress(1f)
            onDetail("Préparation de l'installation…")
            val result = install(context, apk)
            val installedAt = System.currentTimeMillis()
            // Débit final bien en dessous de la pointe alors que l'attente réseau domine l'écriture :
            // le débit est limité côté serveur.
            val throttled = stats.peak > 0 && stats.last < stats.peak / 4 && stats.readMs > stats.writeMs * 3
            val profile = String.format(
                "pointe %.1f Mo/s, fin %.1f Mo/s ; ${stats.protocol} ${stats.host}", stats.peak, stats.last)
            UpdateBus.timing = " (reçu en ${(downloadedAt - started) / 1000} s, " +
                "préparé en ${(installedAt - downloadedAt) / 1000} s ; " +
                "réseau ${stats.readMs / 1000} s, disque ${stats.writeMs / 1000} s ; $profile" +
                (if (throttled) " ; débit réseau limité côté serveur" else "") + ")"
            if (result == null) "Confirmez l'installation à l'écran${UpdateBus.timing}" else result + UpdateBus.timing
        } catch (e: Throwable) {
            // Any Throwable becomes the returned message, including the checkApk and download
            // errors, so nothing is thrown to the caller.
            e.message ?: "Installation impossible"
        }
    }

    fun installClassic(context: Context, apk: File) {
        // The authority must match the FileProvider declaration. getUriForFile throws
        // IllegalArgumentException if the file is outside its configured paths.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.updates",
            apk,
        )
        val viewIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The installer can only read the content URI through this temporary grant.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(viewIntent)
    }

    /** Vérifie que le fichier téléchargé est bien l'APK annoncé, avant de le confier à l'installateur :
     *  lisible, du bon paquet, au numéro annoncé par la release et plus récent que la version installée. */
    private fun checkApk(context: Context, apk: File, expectedVersion: String?) {
        val info = context.packageManager.getPackageArchiveInfo(apk.path, 0)
            ?: throw IllegalStateException("Fichier de mise à jour illisible")
        check(info.packageName == context.packageName) { "Ce fichier n'est pas Soldefen" }
        val downloadedVersion = info.versionName.orEmpty()
        // On compare la version du fichier à ce que l'API a annoncé.
        if (expectedVersion != null && downloadedVersion != expectedVersion) {
            throw IllegalStateException(
                "La release annonce $expectedVersion mais le fichier contient $downloadedVersion",
            )
        }
        val installedVersion = context.packageManager.getPackageInfo(context.packageName, 0)
            .versionName.orEmpty()
        // Refuses a same or older build even if the release tag claimed otherwise.
        if (!newer(downloadedVersion, installedVersion)) {
            throw IllegalStateException(
                "Le fichier téléchargé ($downloadedVersion) n'est pas plus récent que $installedVersion",
            )
        }
    }

    /** Compteur de débit du téléchargement : partagé pour le relever APRÈS coup. */
    class DownloadStats {
        /**
         * Volatile because the callback and the caller read these fields while or after the
         * download runs.
         */
        @Volatile var last = 0.0
        @Volatile var peak = 0.0
        /** ms passées À ATTENDRE le réseau vs À ÉCRIRE — dit qui freine le téléchargement. */
        @Volatile var readMs = 0L
        @Volatile var writeMs = 0L
        @Volatile var protocol = ""
        @Volatile var host = ""
    }

    /** Installe l'APK via une session PackageInstaller. Retourne null une fois la session envoyée,
     *  ou un message si l'autorisation d'installer doit d'abord être accordée. Si aucun retour
     *  n'arrive dans les 8 s, on bascule vers l'installateur classique. */
    fun install(context: Context, apk: File): String? {
        KeepOpen.on = true
        UpdateBus.seen = false
        // On API 26+ the per-app "unknown sources" grant is required. Without it, this opens the
        // settings page and stops, with no session created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            val settings = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${context.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(settings)
            return "Autorisez l'installation pour Soldefen, puis réessayez."
        }
        val installer = context.packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
        )
        val session = installer.openSession(sessionId)
        session.use {
            // The declared size is the file length, so the session expects exactly that many
            // bytes.
            session.openWrite("soldefen", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // Flushes the written APK to disk before commit() hands the session over.
                session.fsync(out)
            }
            // Le résultat de la session arrive dans UpdateReceiver.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // The request code is the session id, so each session gets its own PendingIntent. From
            // API 31 the mutability flag is mandatory, and FLAG_MUTABLE lets the installer add its
            // status extras.
            val intent = PendingIntent.getBroadcast(context, sessionId, Intent(context, UpdateReceiver::class.java), flags)
            session.commit(intent.intentSender)
        }
        // SECOURS : sans aucun retour de l'installateur au bout de 8 s, on ouvre l'installateur classique.
        Thread {
            Thread.sleep(8000)
            // seen was reset to false before the commit, so only a callback from this session can
            // cancel the fallback. Without one, the classic installer opens 8 s later on this
            // background thread.
            if (!UpdateBus.seen) {
                UpdateBus.post("Ouverture de l'installateur classique…")
                runCatching { installClassic(context, apk) }
                    .onFailure { UpdateBus.post("Installation impossible : ${it.message}") }
            }
        }.start()
        return null
    }

    /** Numéros de version avant le suffixe, sans le "v" de tête ; un morceau non numérique compte 0. */
    private fun numbers(version: String): List<Int> =
        version.removePrefix("v").substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }

    /** Rang du suffixe : ses chiffres ("nightly.12" -> 12), 0 s'il n'en a pas. */
    private fun rank(version: String): Int =
        if (version.contains('-')) version.substringAfter('-').filter(Char::isDigit).toIntOrNull() ?: 0
        else Int.MAX_VALUE // sans suffixe ⇒ version finale ⇒ plus récente que ce qui ne l'est pas

    /** [remote] strictement plus récent que [local] ? Comparaison par valeur numérique, pas par texte. */
    private fun newer(remote: String, local: String): Boolean {
        val remoteNumbers = numbers(remote)
        val localNumbers = numbers(local)
        val length = max(remoteNumbers.size, localNumbers.size)
        for (index in 0 until length) {
            // Missing positions count 0, so "1.2" and "1.2.0" compare equal and fall through to
            // the suffix rank.
            val delta = (remoteNumbers.getOrElse(index) { 0 } - localNumbers.getOrElse(index) { 0 })
            if (delta != 0) return delta > 0
        }
        // Reached only when every number matches, so the suffix decides: "0.1.0-build.48" beats
        // "0.1.0-build.47" (48 > 47), and a plain "0.1.0" beats both (Int.MAX_VALUE). Equal
        // versions give false.
        return rank(remote) > rank(local)
    }
}
