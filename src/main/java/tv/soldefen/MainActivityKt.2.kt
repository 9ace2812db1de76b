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

private fun onSearchItemPicked(showKey: MutableState<String>, selectedMetadata: MutableState<Metadata?>, detailMetadata: MutableState<Metadata?>, endpoint: ServerEndpoint?, serverError: MutableState<String>, pendingVersionChooser: MutableState<String>, queue: MutableState<List<ClipPlay>>, client: PlexClient, sessionStore: SessionStore, errorMessage: MutableState<String>, pendingAction: MutableState<String>, level: MutableState<Int>, item: Metadata) {
  if (item.type == "show") {
    showKey.value = item.ratingKey
    selectedMetadata.value = null
    detailMetadata.value = item
  } else {
    openMovie(endpoint, serverError, pendingVersionChooser, queue, client, sessionStore, errorMessage, pendingAction, level, item)
  }
}
