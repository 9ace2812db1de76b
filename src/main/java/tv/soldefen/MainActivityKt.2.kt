package tv.soldefen

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import kotlin.concurrent.thread
import tv.soldefen.data.SessionStore
import tv.soldefen.player.PlaybackSettings
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.ClipPlay
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.PlexInvite
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.ui.settings.SettingsScreen
import tv.soldefen.ui.shell.PosterStore
import tv.soldefen.ui.shell.SearchScreen
import tv.soldefen.ui.shell.Shelf
import tv.soldefen.ui.theme.ThemeMode
import tv.soldefen.update.AppUpdate
import tv.soldefen.update.KeepOpen
import tv.soldefen.update.UpdateOffer

/**
 * Passed to appUpdate.latest as the installed version and shown in the settings and update status
 * text.
 */
internal const val CURRENT_VERSION = "1.5.4"

/** Search screen: shows open their detail, other titles go through openMovie. */
@Composable
private fun searchScreenContent(
  endpoint: ServerEndpoint?,
  client: PlexClient,
  posterStore: PosterStore,
  sessionStore: SessionStore,
  searchResults: MutableState<List<Metadata>>,
  showKey: MutableState<String>,
  selectedMetadata: MutableState<Metadata?>,
  detailMetadata: MutableState<Metadata?>,
  serverError: MutableState<String>,
  pendingVersionChooser: MutableState<String>,
  queue: MutableState<List<ClipPlay>>,
  errorMessage: MutableState<String>,
  pendingAction: MutableState<String>,
  level: MutableState<Int>,
) {
  val results by searchResults
  // With no endpoint, every item gets an empty candidate list.
  val thumbCandidates =
    remember(endpoint, client) {
      { item: Metadata ->
        endpoint?.let { client.thumbSources(it, item.thumb) }.orEmpty()
      }
    }
  // Only endpoint, client and sessionStore are keys. The other arguments are state holders read
  // when an item is picked, so they need no re-remembering.
  val onItemPicked =
    remember(endpoint, client, sessionStore) {
      { item: Metadata ->
        onSearchItemPicked(showKey, selectedMetadata, detailMetadata, endpoint, serverError, pendingVersionChooser, queue, client, sessionStore, errorMessage, pendingAction, level, item)
      }
    }
  SearchScreen(results, thumbCandidates, posterStore, onItemPicked)
}

/** Builds the play queue for a title off the UI thread, then publishes it on the UI thread. */
private fun enqueueSearchResult(
  client: PlexClient,
  endpoint: ServerEndpoint,
  item: Metadata,
  sessionStore: SessionStore,
  settings: MutableState<PlaybackSettings>,
  queue: MutableState<List<ClipPlay>>,
) {
  // buildQueue runs on the calling thread, and only the queue write is posted to the UI thread.
  val plays = buildQueue(client, endpoint, item, settings.value, sessionStore.clientId())
  runOnUi { writeQueue(queue, plays) }
}

/**
 * Marks a title as unwatched on the server; on success it is dropped from the
 * progress-based shelves, otherwise an error message is shown.
 */
private fun markUnwatched(
  scope: BoxScope,
  client: PlexClient,
  endpoint: ServerEndpoint,
  item: Metadata,
  shelves: MutableState<List<Shelf>>,
  errorMessage: MutableState<String>,
) {
  // Any exception from setWatched counts as failure. The call runs on the calling thread, and only
  // the state writes below are posted to the UI thread.
  val succeeded = runCatching { client.setWatched(endpoint, item.ratingKey, false) }.isSuccess
  runOnUi {
    if (succeeded) {
      writeShelves(
        shelves,
        readShelves(shelves).map { shelf ->
          if (shelf.title == "Continuer à regarder" || shelf.title == "Regarder à nouveau" || shelf.title == "Les plus regardés") {
            // Items are matched by ratingKey, so every copy of the title in the shelf is dropped.
            shelf.copy(items = shelf.items.filter { it.ratingKey != item.ratingKey })
          } else {
            shelf
          }
        },
      )
    } else {
      writeErrorMessage(errorMessage, "Le serveur n'a pas pu mettre à jour ce titre")
    }
  }
}

@Composable
private fun settingsScreenContent(
  screen: MutableState<String>,
  settings: MutableState<PlaybackSettings>,
  endpoints: MutableState<List<ServerEndpoint>>,
  selectedEndpointIndex: MutableState<Int>,
  searchResults: MutableState<List<Metadata>>,
  scope: BoxScope,
  inviteStatus: MutableState<String>,
  client: PlexClient,
  sessionStore: SessionStore,
  androidContext: Context,
  appUpdate: AppUpdate,
  downloadProgress: MutableFloatState,
  installStatus: MutableState<String>,
  updateOffer: MutableState<UpdateOffer?>,
  updateStatus: MutableState<String>,
  onLocaleChanged: (String) -> Unit,
  themeVolume: MutableIntState,
  inviteQuery: MutableState<String>,
  invites: MutableState<List<PlexInvite>>,
  invitesBusy: MutableState<Boolean>,
  pendingAction: MutableState<String>,
  signOutRequested: MutableState<Boolean>,
) {
  val currentScreen by screen
  if (currentScreen == "settings") {
    val currentSettings =
      readSettings(settings)
    val currentEndpoints =
      readEndpoints(endpoints)
    val selected by selectedEndpointIndex
    val invite by inviteStatus
    val status by updateStatus
    val progress by downloadProgress
    val install by installStatus
    val offer by updateOffer
    val themeChoice = if (ThemeMode.neon) "neon" else "classic"
    val themeLevel by themeVolume
    val onSettingsSaved =
      remember(sessionStore, onLocaleChanged) {
        { updated: PlaybackSettings ->
          sessionStore.saveSettings(updated)
          // State is reloaded from the store rather than set to updated, so it holds what was
          // actually persisted.
          writeSettings(settings, sessionStore.settings())
          onLocaleChanged(updated.uiLanguage)
        }
      }
    val onServerChanged =
      remember(sessionStore) {
        { newIndex: Int ->
          writeSelectedServer(selectedEndpointIndex, newIndex)
          sessionStore.saveServers(readEndpoints(endpoints), newIndex)
          // Results came from the previous server, so they are dropped when the server changes.
          writeSearchResults(searchResults, emptyList())
        }
      }
    val onSignOut =
      remember {
        {
          pendingAction.value = "signout"
        }
      }
    val onSignOutRequested =
      remember {
        {
          signOutRequested.value = true
        }
      }
    val runAppUpdate =
      remember(scope, appUpdate) {
        {
          writeUpdateStatus(updateStatus, "Vérification…")
          // The old offer is cleared before the check, so it cannot be confirmed while the new
          // check runs.
          writeUpdateOffer(updateOffer, null)
          thread {
            val offer0 =
              try {
                appUpdate.latest(CURRENT_VERSION)
              } catch (cause: Throwable) {
                null
              }
            runOnUi {
              updateOffer.value = offer0
              writeUpdateStatus(updateStatus, if (offer0 == null) "Déjà à jour ($CURRENT_VERSION)" else "Version ${offer0.version} proposée")
            }
          }
        }
      }
    val confirmAppUpdate =
      remember(appUpdate, androidContext) {
        {
          // Does nothing when no offer is held, for example after cancelling.
          updateOffer.value?.let { offer ->
            writeUpdateStatus(updateStatus, "Téléchargement…")
            writeDownloadProgress(downloadProgress, 0f)
            KeepOpen.on = true
            thread {
              val result =
                appUpdate.fetchAndInstall(
                  androidContext,
                  offer,
                  { text -> runOnUi { writeInstallStatus(installStatus, text) } },
                  { fraction -> runOnUi { writeDownloadProgress(downloadProgress, fraction) } },
                )
              runOnUi { onAppUpdateFinished(result, downloadProgress, installStatus, updateStatus) }
            }
          }
        }
      }
    val cancelAppUpdate =
      remember {
        {
          updateOffer.value = null
          writeUpdateStatus(updateStatus, "Mise à jour annulée")
        }
      }
    val onThemeChoice =
      remember(sessionStore) {
        { choice: String ->
          sessionStore.saveTheme(choice)
          // ThemeMode.neon is a global flag rather than Compose state, and themeChoice above reads
          // it again on each recomposition.
          ThemeMode.neon = choice == "neon"
        }
      }
    val onThemeVolume =
      remember(sessionStore) {
        { volume: Int ->
          sessionStore.saveThemeVolume(volume)
          writeVolume(themeVolume, volume)
        }
      }
    val onSearchInvites =
      remember(scope, client) {
        {
          val username = readInviteInput(inviteQuery)
          // Skipped when the input is null or blank, or while a search is marked busy.
          if (username != null && username.isNotBlank() && !readInvitesBusy(invitesBusy)) {
            writeInviteStatus(inviteStatus, "Recherche des invitations…")
            thread { searchInvites(scope, client, username, inviteStatus, invites) }
          }
        }
      }
    SettingsScreen(currentSettings, currentEndpoints, selected, onSettingsSaved, onServerChanged, onSignOut, onSignOutRequested, onAppUpdate = runAppUpdate,
      appVersion = CURRENT_VERSION,
      updateStatus = status,
      downloadProgress = progress,
      installStatus = install,
      updateOffer = offer,
      onConfirmAppUpdate = confirmAppUpdate,
      onCancelAppUpdate = cancelAppUpdate, theme = themeChoice, onThemeChange = onThemeChoice, themeVolume = themeLevel, onThemeVolumeChange = onThemeVolume, inviteStatus = invite, onSearchInvites = onSearchInvites
    )
  }
}

private fun onSearchItemPicked(showKey: MutableState<String>, selectedMetadata: MutableState<Metadata?>, detailMetadata: MutableState<Metadata?>, endpoint: ServerEndpoint?, serverError: MutableState<String>, pendingVersionChooser: MutableState<String>, queue: MutableState<List<ClipPlay>>, client: PlexClient, sessionStore: SessionStore, errorMessage: MutableState<String>, pendingAction: MutableState<String>, level: MutableState<Int>, item: Metadata) {
  if (item.type == "show") {
    showKey.value = item.ratingKey
    selectedMetadata.value = null
    detailMetadata.value = item
  } else {
    openMovie(endpoint, serverError, pendingVersionChooser, queue, client, sessionStore, errorMessage, pendingAction, level, item)
  }
}

private fun searchInvites(scope: BoxScope, client: PlexClient, username: String, inviteStatus: MutableState<String>, invites: MutableState<List<PlexInvite>>) {
  // A failed call becomes null, which keeps it apart from an empty list of invites.
  val found = runCatching { client.invites(username) }.getOrNull()
  runOnUi {
    when {
      found == null -> writeInviteStatus(inviteStatus, "Vérification impossible, réessayez")
      found.isEmpty() -> writeInviteStatus(inviteStatus, "Aucune invitation en attente")
      else -> {
        writeInviteStatus(inviteStatus, "${found.size} invitation(s) en attente")
        // The invites list is written only when some are found. After a failure or an empty
        // result, the previous list stays.
        writeInvites(invites, found)
      }
    }
  }
}
