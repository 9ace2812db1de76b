// The start command (README, "Start"; not a test): the stand-ins of stubs/ and MainActivity under
// Robolectric, the app's host here, with soldefen.hosts pointing the app's fixed addresses at them. It
// saves a PNG of each screen it shows in target/start/ and prints the PIN to link; -Dstart.link=1 links it
// itself. Run: mvn -B -ntp -o test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.seconds=120]
package tv.soldefen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tv.soldefen.common.OutsideHosts
import tv.soldefen.stubs.Stubs

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class Start {
    @Test fun run() {
        val stubs = Stubs.start(Integer.getInteger("start.port", 0))
        System.setProperty(OutsideHosts.PROPERTY, stubs.hosts)
        val out = File("target/start").apply { deleteRecursively(); mkdirs() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 60)
        var shown = 0
        var shotAt = 0L
        var shots = 0
        var pins = 0
        while (System.currentTimeMillis() < end && !activity.isFinishing) {
            Thread.sleep(250)
            shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS)
            stubs.account.pins.drop(pins).forEach { pin ->
                pins++
                println("PIN ${pin.code}: curl -X PUT '${stubs.account.baseUrl}/api/v2/pins/link?code=${pin.code}&X-Plex-Token=${stubs.account.accountToken}'")
                if (System.getProperty("start.link") != null) stubs.account.linkPin(pin.code)
            }
            val view = activity.window.decorView
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(shot))
            // A new PNG each time what is drawn changes, at most one a second.
            val pixels = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
            val sum = pixels.contentHashCode()
            if (sum != shown && System.currentTimeMillis() - shotAt >= 1000) {
                shown = sum
                shotAt = System.currentTimeMillis()
                File(out, "%03d.png".format(++shots)).outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        println("$shots screens in ${out.absolutePath}")
        stubs.stop()
    }
}
