/*
 * Keeps this app's local state in one private SharedPreferences file named "soldefen". That state
 * is the install's client id, the auth token, the cached server list with its active index, hidden
 * libraries per server, playback settings, per-show language choices, the theme, the theme volume
 * and the titles learned as needing compatibility handling. Every write here goes through apply(),
 * so later reads on the same preferences see the change at once while the disk write happens in
 * the background. Server lists are stored as JSON and series choices as pipe-joined strings.
 * settings() runs a one-time migration before it reads anything, and saveSettings and learnCompat
 * together maintain the learned-title set used in auto mode.
 */
package tv.soldefen.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import tv.soldefen.player.AspectMode
import tv.soldefen.player.Engine
import tv.soldefen.player.PlaybackSettings
import tv.soldefen.player.PlayerKind
import tv.soldefen.plex.model.ServerEndpoint

/** Local persistence in shared preferences: client id, auth token, servers and settings. */
class SessionStore(context: Context) {

    private val prefs = context.getSharedPreferences("soldefen", Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets stored server JSON that carries extra fields still decode into
     * ServerEndpoint.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Stable per-install identifier, generated on first use. */
    fun clientId(): String {
        val existing = prefs.getString(KEY_CLIENT, null)
        // A blank stored id counts as missing and is replaced by a fresh UUID.
        if (!existing.isNullOrBlank()) return existing
        val fresh = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_CLIENT, fresh).apply()
        return fresh
    }

    fun token(): String? = prefs.getString(KEY_TOKEN, null)

    fun saveToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    fun clearSession() {
        // Only the token, the server list and the active index are removed; the client id,
        // settings, hidden libraries and series choices survive a sign-out.
        prefs.edit().remove(KEY_TOKEN).remove(KEY_SERVERS).remove(KEY_SERVER).apply()
    }

    /** Cached account servers; empty when nothing is stored or it cannot be decoded. */
    fun servers(): List<ServerEndpoint> = prefs.getString(KEY_SERVERS, null)?.let {
        // A decoding failure becomes null, so corrupt stored data yields an empty list instead of
        // an exception.
        runCatching { json.decodeFromString<List<ServerEndpoint>>(it) }.getOrNull()
    } ?: emptyList()

    /**
     * The active index is stored as given, with no check against the list size;
     * activeServerIndex() returns 0 when nothing was saved.
     */
    fun saveServers(servers: List<ServerEndpoint>, active: Int) {
        prefs.edit()
            .putString(KEY_SERVERS, json.encodeToString(servers))
            .putInt(KEY_SERVER, active)
            .apply()
    }

    /** Library keys hidden by the user, per server. */
    fun hiddenLibraries(serverId: String): Set<String> =
        prefs.getStringSet("hidden_$serverId", emptySet())?.toSet() ?: emptySet()

    fun saveHiddenLibraries(serverId: String, hidden: Set<String>) {
        // Each server gets its own key, "hidden_" followed by the server id.
        prefs.edit().putStringSet("hidden_$serverId", hidden.toSet()).apply()
    }

    fun activeServerIndex(): Int = prefs.getInt(KEY_SERVER, 0)

    fun settings(): PlaybackSettings {
        // One-shot migration: set the player to Exo once.
        if (prefs.getInt(KEY_DEFAULTS, 0) < 4) {
            prefs.edit()
                .putString(KEY_PLAYER, PlayerKind.EXO.name)
                .putInt(KEY_DEFAULTS, 4)
                .apply()
        }
        // uiLanguage is always "fr" whatever is stored. Stored enum names that no longer match a
        // constant fall back to AUTO, TV or EXO through runCatching.
        return PlaybackSettings(
            uiLanguage = "fr",
            audioLanguage = prefs.getString(KEY_AUDIO, "fr") ?: "fr",
            subtitleLanguage = prefs.getString(KEY_SUB, "off") ?: "off",
            aspect = runCatching { AspectMode.valueOf(prefs.getString(KEY_ASPECT, AspectMode.AUTO.name) ?: AspectMode.AUTO.name) }
                .getOrDefault(AspectMode.AUTO),
            engine = runCatching { Engine.valueOf(prefs.getString(KEY_ENGINE, Engine.TV.name) ?: Engine.TV.name) }
                .getOrDefault(Engine.TV),
            player = runCatching { PlayerKind.valueOf(prefs.getString(KEY_PLAYER, PlayerKind.EXO.name) ?: PlayerKind.EXO.name) }
                .getOrDefault(PlayerKind.EXO),
            trailerCount = prefs.getInt(KEY_TRAILERS, 0),
            compatMode = prefs.getString(KEY_COMPAT, "auto") ?: "auto",
            // Compatibility forced on for every title.
            prefs.getString(KEY_COMPAT, "auto") == "on",
            mpvMode = prefs.getString(KEY_MPV_MODE, "light") ?: "light",
            formatFix = prefs.getBoolean(KEY_FORMAT_FIX, true),
            compatTitles = if ((prefs.getString(KEY_COMPAT, "auto") ?: "auto") == "auto") {
                // Learned titles are returned only while the compat mode is "auto"; a missing set
                // gives an empty one.
                prefs.getStringSet(KEY_COMPAT_TITLES, emptySet())?.toSet() ?: emptySet()
            } else emptySet(),
        )
    }

    /** Per-show remembered language choice. */
    fun seriesChoice(showKey: String): SeriesChoice? {
        if (showKey.isBlank()) return null
        val raw = prefs.getString("series_$showKey", null) ?: return null
        // Stored as "audio|subtitle|flag", so "en|fr|1" becomes SeriesChoice("en", "fr", true).
        // Extra parts are ignored, and fewer than three parts give null.
        val p = raw.split("|")
        return if (p.size >= 3) SeriesChoice(p[0], p[1], p[2] == "1") else null
    }

    fun saveSeriesChoice(showKey: String, choice: SeriesChoice) {
        if (showKey.isBlank()) return
        // The forced flag is written as "1" or "0", which is the form seriesChoice expects.
        prefs.edit().putString("series_$showKey", listOf(choice.audio, choice.subtitleLanguage, if (choice.subtitleForced) "1" else "0").joinToString("|")).apply()
    }

    /** Remembered theme-music level, clamped to 0..50. */
    fun themeVolume(): Int = prefs.getInt("theme_volume", 20).coerceIn(0, 50)

    fun saveThemeVolume(value: Int) {
        // Values are clamped before storing, so 80 is saved as 50 and -5 as 0.
        prefs.edit().putInt("theme_volume", value.coerceIn(0, 50)).apply()
    }

    /** Active visual theme id; defaults to "classic". */
    fun theme(): String = prefs.getString("theme", "classic") ?: "classic"

    fun saveTheme(value: String) {
        prefs.edit().putString("theme", value).apply()
    }

    fun saveSettings(settings: PlaybackSettings) {
        // All settings are written in a single edit. The learned titles are then cleared in a
        // second edit whenever the new mode is anything other than "auto".
        prefs.edit()
            .putString(KEY_UI, settings.uiLanguage)
            .putString(KEY_AUDIO, settings.audioLanguage)
            .putString(KEY_SUB, settings.subtitleLanguage)
            .putString(KEY_ASPECT, settings.aspect.name)
            .putString(KEY_ENGINE, settings.engine.name)
            .putString(KEY_PLAYER, settings.player.name)
            .putInt(KEY_TRAILERS, settings.trailerCount)
            .putString(KEY_COMPAT, settings.compatMode)
            .putString(KEY_MPV_MODE, settings.mpvMode)
            .putBoolean(KEY_FORMAT_FIX, settings.formatFix)
            .apply()
        // Outside auto mode the learned titles are dropped.
        if (settings.compatMode != "auto") prefs.edit().remove(KEY_COMPAT_TITLES).apply()
    }

    /** Remembers a title that needs compatibility handling; used in auto mode. */
    fun learnCompat(ratingKey: String) {
        if (ratingKey.isBlank()) return
        // The stored set is copied into a mutable set before the key is added; adding a key that
        // is already present leaves the set unchanged.
        val set = (prefs.getStringSet(KEY_COMPAT_TITLES, emptySet()) ?: emptySet()).toMutableSet()
        set.add(ratingKey)
        prefs.edit().putStringSet(KEY_COMPAT_TITLES, set).apply()
    }

    private companion object {
        const val KEY_CLIENT = "client"
        const val KEY_TOKEN = "token"
        const val KEY_SERVERS = "servers"
        const val KEY_SERVER = "server"
        const val KEY_UI = "ui"
        const val KEY_AUDIO = "audio"
        const val KEY_SUB = "sub"
        const val KEY_ASPECT = "aspect"
        const val KEY_ENGINE = "engine"
        const val KEY_PLAYER = "player"
        const val KEY_TRAILERS = "trailers"
        const val KEY_COMPAT = "compat"
        const val KEY_COMPAT_LEARNED = "compat_learned"
        const val KEY_COMPAT_TITLES = "compat_titles"
        const val KEY_MPV_MODE = "mpv_mode"
        const val KEY_FORMAT_FIX = "format_fix"
        /**
         * Holds the migration version that settings() compares against 4.
         */
        const val KEY_DEFAULTS = "defaults"
    }
}
