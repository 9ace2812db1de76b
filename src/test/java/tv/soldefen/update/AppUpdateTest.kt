package tv.soldefen.update

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import tv.soldefen.common.OutsideHosts
import tv.soldefen.stubs.ReleaseFeed

@RunWith(AndroidJUnit4::class)
class AppUpdateTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val feeds = mutableListOf<ReleaseFeed>()
    private val messages = mutableListOf<String>()

    private fun updates(version: String, tag: String = "v$version"): AppUpdate {
        val feed = ReleaseFeed(version = version, tag = tag).also { it.start(); feeds += it }
        // The property maps the host to this feed's base URL, and a later call to updates()
        // replaces it.
        System.setProperty(OutsideHosts.PROPERTY, "api.github.com=${feed.baseUrl}")
        UpdateBus.listener = { messages += it }
        return AppUpdate(OkHttpClient.Builder().addInterceptor(OutsideHosts).build())
    }

    @After
    fun stop() {
        feeds.forEach { it.stop() }
        System.clearProperty(OutsideHosts.PROPERTY)
        UpdateBus.listener = null
    }

    @Test
    fun aNewerTagIsOfferedAndTheSameVersionIsNot() {
        val offer = updates("1.6.0").latest("1.5.4")!!
        assertEquals("1.6.0", offer.version)
        assertTrue(offer.url.endsWith(".apk"))
        // A second feed that announces the version already installed gives null, so an equal
        // version is not offered.
        assertNull(updates("1.5.4").latest("1.5.4"))
    }

    @Test
    fun installCommitsASessionWhoseResultReachesTheBus() {
        val updates = updates("1.6.0")
        val offer = updates.latest("1.5.4")!!
        val pm = shadowOf(context.packageManager)
        // With install permission withheld, fetchAndInstall returns the prompt asking to allow
        // installs, and the install path below only runs once permission is granted.
        pm.setCanRequestPackageInstalls(false)
        assertTrue(updates.fetchAndInstall(context, offer, {}, {}).startsWith("Autorisez l'installation pour Soldefen"))

        pm.setCanRequestPackageInstalls(true)
        var progress = 0f
        val result = updates.fetchAndInstall(context, offer, {}, { progress = it })
        assertTrue(result, result.startsWith("Confirmez l'installation à l'écran"))
        // The progress callback's last value is 1f once the download has finished.
        assertEquals(1f, progress)
        // single() also asserts that the refused attempt above left no session behind.
        val session = context.packageManager.packageInstaller.allSessions.single()
        // Robolectric's commit answers at once, with no status; the device's installer answers below.
        shadowOf(Looper.getMainLooper()).idle()
        // Cleared so that only messages caused by the simulated installer answer are checked.
        messages.clear()
        // FLAG_NO_CREATE only looks up the PendingIntent that the install registered under the
        // session id, so the !! fails the test if none exists. Sending it with STATUS_SUCCESS
        // plays the installer's answer to UpdateReceiver.
        PendingIntent.getBroadcast(context, session.sessionId, Intent(context, UpdateReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
            .send(context, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(UpdateBus.seen)
        assertEquals(listOf("Installation terminée"), messages)
    }

    @Test
    fun anApkThatIsNotTheAnnouncedBuildIsRefused() {
        // The tag announces 1.7.0 while version is 1.6.0. The expected message shows that the
        // announcement follows the tag and the file carries the version.
        val updates = updates("1.6.0", tag = "v1.7.0")
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        val offer = updates.latest("1.5.4")!!
        assertEquals("La release annonce 1.7.0 mais le fichier contient 1.6.0", updates.fetchAndInstall(context, offer, {}, {}))
        // After the refusal, no install session remains open.
        assertTrue(context.packageManager.packageInstaller.allSessions.isEmpty())
    }
}
