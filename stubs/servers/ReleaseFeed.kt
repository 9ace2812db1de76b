// Stand-in for the release feed the update check reads (not the real service): the latest-release JSON
// and its APK asset, a real APK of package tv.soldefen with versionName [version], made at start by
// Debian's aapt from a manifest (no code inside). Start: ReleaseFeed(version = "1.6.0").start(port = 0).
package tv.soldefen.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.nio.file.Files

class ReleaseFeed(
    val version: String = "1.6.0",
    val packageName: String = "tv.soldefen",
    /** The release's tag; by default "v" + [version]. */
    val tag: String = "v$version",
) {
    private lateinit var http: HttpServer
    lateinit var apk: File
        private set
    lateinit var baseUrl: String
        private set

    fun start(port: Int = 0): String {
        apk = buildApk()
        http = serve(port, ::handle)
        baseUrl = http.baseUrl
        return baseUrl
    }

    fun stop() {
        http.stop(0)
        apk.parentFile.deleteRecursively()
    }

    private fun buildApk(): File {
        val dir = Files.createTempDirectory("stub-release").toFile()
        val manifest = File(dir, "AndroidManifest.xml")
        manifest.writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName"
            |    android:versionCode="${version.filter { it.isDigit() }.take(9).ifEmpty { "1" }}" android:versionName="$version">
            |  <uses-sdk android:minSdkVersion="21" android:targetSdkVersion="29"/>
            |  <application android:label="Soldefen" android:hasCode="false"/>
            |</manifest>
            |""".trimMargin(),
        )
        val out = File(dir, "soldefen-$version.apk")
        MediaFiles.run(listOf("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.path))
        return out
    }

    private fun handle(c: Call) {
        when (c.path) {
            "/repos/example-dev/soldefen-android/releases/latest" -> c.json(200, obj(
                "tag_name" to tag, "name" to version, "draft" to false, "prerelease" to false,
                "assets" to listOf(obj("name" to apk.name, "size" to apk.length(), "content_type" to "application/vnd.android.package-archive",
                    "browser_download_url" to "$baseUrl/download/${apk.name}")),
            ))
            "/download/${apk.name}" -> c.file(apk, "application/vnd.android.package-archive")
            else -> c.text(404, "Not Found")
        }
    }
}
