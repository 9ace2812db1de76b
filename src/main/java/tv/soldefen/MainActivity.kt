package tv.soldefen

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.remember
import androidx.core.os.LocaleListCompat
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import tv.soldefen.common.OutsideHosts
import tv.soldefen.data.SessionStore
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.auth.PinAuthClient
import tv.soldefen.ui.player.BackgroundPause
import tv.soldefen.ui.shell.PosterStore
import tv.soldefen.ui.theme.SoldefenTheme
import tv.soldefen.update.AppUpdate
import tv.soldefen.update.KeepOpen

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = SessionStore(this)

        // Applied before setContent, so the saved language is set before any UI is composed.
        applyLanguage(store.settings().uiLanguage)

        // One client shared by every service below, so they share its connection pool and the 8 s
        // connect and 25 s read timeouts.
        val http = OkHttpClient.Builder()
            .addInterceptor(OutsideHosts)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .build()

        // Both clients get the same store.clientId(), so browsing and PIN sign-in present one
        // client identity.
        val plex = PlexClient(clientId = store.clientId(), http = http)
        val pinAuth = PinAuthClient(http = http, clientId = store.clientId())
        val posters = PosterStore(applicationContext.cacheDir, http)
        val update = AppUpdate(http)

        setContent {
            SoldefenTheme {
                // Keyed on the activity, so App gets the same onLanguageChange reference across
                // recompositions.
                val onLanguage = remember(this) { this::applyLanguage }
                App(
                    store = store,
                    plexClient = plex,
                    pinAuthClient = pinAuth,
                    posters = posters,
                    update = update,
                    onLanguageChange = onLanguage,
                )
            }
        }
    }

    /** Clears the [KeepOpen] flag whenever the activity comes to the foreground. */
    override fun onStart() {
        super.onStart()
        KeepOpen.on = false
    }

    /** Runs the [BackgroundPause] action, if one is registered, when the activity leaves the screen. */
    override fun onStop() {
        super.onStop()
        BackgroundPause.action?.invoke()
    }

    /** Switch the UI language app-wide. [code] is "system" or a BCP-47 tag ("fr"). */
    fun applyLanguage(code: String) {
        // An empty locale list makes AppCompat follow the system language.
        val locales = if (code == "system") LocaleListCompat.getEmptyLocaleList() else LocaleListCompat.forLanguageTags(code)
        AppCompatDelegate.setApplicationLocales(locales)
    }
}
