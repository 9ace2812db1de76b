/*
 * Two composables for the shell's panes. SearchPane hands its arguments straight to SearchScreen.
 * SettingsPane keeps local copies of the update and invitation texts, and each copy resets
 * whenever App passes a new value. The update check, the download and the invitation search run on
 * Dispatchers.IO and then write their results back to that state through the composition's scope.
 * The other callbacks save to SessionStore first and then tell App.
 */
package tv.soldefen

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.soldefen.data.SessionStore
import tv.soldefen.player.PlaybackSettings
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.PlexInvite
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.ui.settings.SettingsScreen
import tv.soldefen.ui.shell.PosterStore
import tv.soldefen.ui.shell.SearchScreen
import tv.soldefen.ui.theme.ThemeMode
import tv.soldefen.update.AppUpdate
import tv.soldefen.update.KeepOpen
import tv.soldefen.update.UpdateOffer

/**
 * Passed to updates.latest as the running version, and shown both as the version name and in the
 * up-to-date message.
 */
internal const val CURRENT_VERSION = "1.5.4"

/** Search screen of the shell, over the catalog of the visible libraries (null while it loads). */
@Composable
internal fun SearchPane(
  catalog: List<Metadata>?,
  posters: PosterStore,
  sources: (Metadata) -> List<String>,
  onOpen: (Metadata) -> Unit,
) {
  // SearchScreen takes sources before posters, so the order here differs from this function's
  // parameters.
  SearchScreen(catalog, sources, posters, onOpen)
}

/**
 * Settings screen of the shell: saves what it changes (settings, server, theme, volume), checks for
 * an update and for invitations itself, and hands the rest to App.
 */
@Composable
internal fun SettingsPane(
  store: SessionStore,
  client: PlexClient,
  updates: AppUpdate,
  context: Context,
  onLaunch: (String) -> Unit,
  settings: PlaybackSettings,
  onSettings: (PlaybackSettings) -> Unit,
  servers: List<ServerEndpoint>,
  serverIndex: Int,
  onServer: (Int) -> Unit,
  themeVolume: Int,
  onThemeVolume: (Int) -> Unit,
  notice: String,
  updateStatus: String,
  updateProgress: Float,
  updateDetail: String,
  serverNote: String?,
  onInvites: (List<PlexInvite>) -> Unit,
  onLibraries: () -> Unit,
  onSignOut: () -> Unit,
  onExit: () -> Unit,
  token: String,
) {
  val scope = rememberCoroutineScope()
  // App's update values win whenever they change (the update bus, the startup offer); the manual
  // check writes its own copy in between.
  var status by remember(updateStatus) { mutableStateOf(updateStatus) }
  var progress by remember(updateProgress) { mutableFloatStateOf(updateProgress) }
  var detail by remember(updateDetail) { mutableStateOf(updateDetail) }
  // Not keyed, so an offer found by a manual check survives App's new update values.
  var offer by remember { mutableStateOf<UpdateOffer?>(null) }
  var inviteStatus by remember(notice) { mutableStateOf(notice) }
  // Not keyed, so the guard against overlapping invitation searches lasts across recompositions.
  var invitesBusy by remember { mutableStateOf(false) }
  val themeChoice = if (ThemeMode.neon) "neon" else "classic"
  val onSettingsSaved =
    remember(store, onLaunch) {
      { updated: PlaybackSettings ->
        store.saveSettings(updated)
        // App is given the settings the store reads back after saving, not the updated value it
        // was passed.
        onSettings(store.settings())
        onLaunch(updated.uiLanguage)
      }
    }
  val onServerChanged = { newIndex: Int ->
    store.saveServers(servers, newIndex)
    onServer(newIndex)
  }
  val runAppUpdate = {
    status = "Vérification…"
    offer = null
    scope.launch {
      // Any exception from the lookup is caught and becomes null, the same result as no newer
      // version.
      val latest = withContext(Dispatchers.IO) { runCatching { updates.latest(CURRENT_VERSION) }.getOrNull() }
      offer = latest
      // For example, a null result with CURRENT_VERSION "1.5.4" shows "Déjà à jour (1.5.4)".
      status = if (latest == null) "Déjà à jour ($CURRENT_VERSION)" else "Version ${latest.version} proposée"
    }
    Unit
  }
  val confirmAppUpdate = {
    offer?.let { chosen ->
      status = "Téléchargement…"
      progress = 0f
      KeepOpen.on = true
      scope.launch {
        // The detail and progress callbacks run off the main thread, so each one launches on scope
        // to write the state there.
        val result = withContext(Dispatchers.IO) {
          updates.fetchAndInstall(
            context,
            chosen,
            { text -> scope.launch { detail = text } },
            { fraction -> scope.launch { progress = fraction } },
          )
        }
        // -1 removes the progress display; the result is the message to show.
        progress = -1f
        // Runs after fetchAndInstall returns, whatever it returned, and then status shows its
        // message.
        detail = ""
        status = result
      }
    }
    Unit
  }
  val cancelAppUpdate = {
    offer = null
    status = "Mise à jour annulée"
  }
  // Saves the choice, then flips the global ThemeMode.neon that themeChoice reads on the next
  // composition.
  val onThemeChoice = { choice: String ->
    store.saveTheme(choice)
    ThemeMode.neon = choice == "neon"
  }
  val onVolume = { volume: Int ->
    store.saveThemeVolume(volume)
    onThemeVolume(volume)
  }
  val onSearchInvites = {
    // Skipped without an account token, or while a search runs.
    if (token.isNotBlank() && !invitesBusy) {
      // Set before the launch, so a second press during the search finds the flag set and does
      // nothing.
      invitesBusy = true
      inviteStatus = "Recherche des invitations…"
      scope.launch {
        val found = withContext(Dispatchers.IO) { runCatching { client.invites(token) }.getOrNull() }
        invitesBusy = false
        // A null means the call threw. Only a non-empty list reaches onInvites; for example, 2
        // found shows "2 invitation(s) en attente".
        when {
          found == null -> inviteStatus = "Vérification impossible, réessayez"
          found.isEmpty() -> inviteStatus = "Aucune invitation en attente"
          else -> {
            inviteStatus = "${found.size} invitation(s) en attente"
            onInvites(found)
          }
        }
      }
    }
    Unit
  }
  // The first seven arguments are positional and must follow SettingsScreen's parameter order.
  SettingsScreen(
    settings, servers, serverIndex, onSettingsSaved, onServerChanged, onSignOut, onLibraries,
    versionName = CURRENT_VERSION,
    updateStatus = status,
    progress = progress,
    updateDetail = detail,
    offer = offer,
    onCheckUpdate = runAppUpdate,
    onInstall = confirmAppUpdate,
    onCancelUpdate = cancelAppUpdate,
    theme = themeChoice,
    onTheme = onThemeChoice,
    volume = themeVolume,
    onVolume = onVolume,
    checkStatus = inviteStatus,
    onCheckInvites = onSearchInvites,
  )
}
