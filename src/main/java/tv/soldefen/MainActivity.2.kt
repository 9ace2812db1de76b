package tv.soldefen

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import tv.soldefen.data.SessionStore
import tv.soldefen.player.PlaybackSettings
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.PlexInvite
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.ui.player.ClipPlay
import tv.soldefen.ui.shell.LibraryPane
import tv.soldefen.ui.shell.RailEntry
import tv.soldefen.ui.shell.Shelf
import tv.soldefen.update.UpdateOffer

private fun getRailIndex(state: MutableIntState): Int = state.intValue

private fun getServers(state: MutableState<List<ServerEndpoint>>): List<ServerEndpoint> = state.value

private fun getServerIndex(state: MutableState<Int>): Int = state.value

private fun setServerIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun getPlaybackSettings(state: MutableState<PlaybackSettings>): PlaybackSettings = state.value

internal fun getRailEntries(state: MutableState<List<RailEntry>>): List<RailEntry> = state.value

internal fun getLibrarySections(state: MutableState<List<LibrarySection>>): List<LibrarySection> = state.value

private fun getBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getHomeItems(state: MutableState<List<Metadata>>): List<Metadata> = state.value

internal fun getRouteKey(state: MutableState<String>): String = state.value

internal fun getLibraryPane(state: MutableState<LibraryPane>): LibraryPane = state.value

private fun getShelves(state: MutableState<List<Shelf>>): List<Shelf> = state.value

private fun getRecentItems(state: MutableState<List<Metadata>>): List<Metadata> = state.value

private fun getItemStack(state: MutableState<List<Metadata>>): List<Metadata> = state.value

private fun getDetailItem(state: MutableState<Metadata?>): Metadata? = state.value

private fun getSearchText(state: MutableState<String>): String = state.value

private fun getStatusText(state: MutableState<String>): String = state.value

private fun getProgressFraction(state: MutableFloatState): Float = state.floatValue

private fun getNotice(state: MutableState<String>): String = state.value

private fun getUpdateBanner(state: MutableState<UpdateOffer?>): UpdateOffer? = state.value

private fun getUpdateOffer(state: MutableState<UpdateOffer?>): UpdateOffer? = state.value

private fun getUpdateDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setUpdateDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getLoginStatus(state: MutableState<String>): String = state.value

private fun getInvites(state: MutableState<List<PlexInvite>?>): List<PlexInvite>? = state.value

private fun getSignOutPending(state: MutableState<Boolean>): Boolean = state.value

private fun setSignOutPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPinPrompt(state: MutableState<String>): String = state.value

private fun getClipPlays(state: MutableState<List<ClipPlay>?>): List<ClipPlay>? = state.value

private fun getQueuedPlay(state: MutableState<Triple<Metadata, String, Boolean>?>): Triple<Metadata, String, Boolean>? = state.value

private fun getPendingItem(state: MutableState<Metadata?>): Metadata? = state.value

private fun getExitRequest(state: MutableState<String?>): String? = state.value

private fun getPendingEpisode(state: MutableState<Metadata?>): Metadata? = state.value

private fun getPendingKey(state: MutableState<String?>): String? = state.value

private fun getPendingSeason(state: MutableState<Metadata?>): Metadata? = state.value

private fun getPendingCollection(state: MutableState<Metadata?>): Metadata? = state.value

private fun getSelectedKey(state: MutableState<String?>): String? = state.value

private fun getRequestCounter(state: MutableIntState): Int = state.intValue

private fun getErrorText(state: MutableState<String>): String = state.value

private fun getSubmitting(state: MutableState<Boolean>): Boolean = state.value

private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSecondaryFraction(state: MutableFloatState): Float = state.floatValue

private fun getSubtitle(state: MutableState<String>): String = state.value

private fun getPosterBitmap(state: MutableState<Bitmap?>): Bitmap? = state.value

private fun openMovie(
    endpoint: ServerEndpoint?,
    routeKey: MutableState<String>,
    librarySections: MutableState<List<LibrarySection>>,
    pendingItem: MutableState<Metadata?>,
    client: PlexClient,
    store: SessionStore,
    playbackSettings: MutableState<PlaybackSettings>,
    statusText: MutableState<String>,
    clipPlays: MutableState<List<ClipPlay>?>,
    meta: Metadata,
) {
    // With no section ID above zero, the current route key is taken as the section key.
    val sectionKey = if (meta.librarySectionID > 0) {
        meta.librarySectionID.toString()
    } else {
        getRouteKey(routeKey)
    }
    // Movies from a personal section are played directly; others open their detail page.
    val section = getLibrarySections(librarySections).any { it.key == sectionKey && it.personal }
    // Without a matching personal section or an endpoint, the movie opens its detail page instead
    // of playing.
    if (!section || endpoint == null) {
        setPendingItem(pendingItem, meta)
        return
    }
    Thread {
        // Any exception while building the queue counts as an empty queue, which shows "Lecture
        // impossible". Playback resumes and is never shuffled.
        val queue = runCatching {
            buildQueue(client, endpoint, meta, playbackSettings.value, store.clientId(), resume = true, shuffle = false)
        }.getOrDefault(emptyList())
        runOnUi {
            if (queue.isEmpty()) setPinPrompt(statusText, "Lecture impossible") else setClipPlays(clipPlays, queue)
        }
    }.start()
}

// Closes the topmost overlay first, then steps back through navigation; at the root it requests exit.
private fun handleBack(
    backInterceptor: MutableState<(() -> Boolean)?>,
    updateOffer: MutableState<UpdateOffer?>,
    clipPlays: MutableState<List<ClipPlay>?>,
    statusText: MutableState<String>,
    invites: MutableState<List<PlexInvite>?>,
    signOutPending: MutableState<Boolean>,
    exitRequest: MutableState<String?>,
    busy: MutableState<Boolean>,
    pendingCollection: MutableState<Metadata?>,
    pendingSeason: MutableState<Metadata?>,
    pendingEpisode: MutableState<Metadata?>,
    pendingKey: MutableState<String?>,
    selectedKey: MutableState<String?>,
    requestCounter: MutableIntState,
    pendingItem: MutableState<Metadata?>,
    routeKey: MutableState<String>,
    itemStack: MutableState<List<Metadata>>,
    detailItem: MutableState<Metadata?>,
    libraryPane: MutableState<LibraryPane>,
) {
    // Back handling, one step per press: only the first matching branch runs, so the order below
    // decides which overlay or screen closes first. Reordering changes what a single press
    // dismisses.
    when {
        // The update offer is not dismissed during playback or while the status reads
        // "Téléchargement…". In that case the press falls through to the branches below.
        getUpdateOffer(updateOffer) != null
            && getClipPlays(clipPlays) == null
            && getStatusText(statusText) != "Téléchargement…" ->
            setUpdateOffer(updateOffer, null)
        // While a sign-out is pending, the invites screen swallows Back and stays open; the press
        // does not fall through to later branches.
        getInvites(invites) != null -> if (!getSignOutPending(signOutPending)) setInvites(invites, null)
        getExitRequest(exitRequest) != null -> setExitRequest(exitRequest, null)
        getBusy(busy) -> setBusy(busy, false)
        // The player gets first say through the interceptor. If it returns true, it handled Back
        // itself and playback stays open.
        getClipPlays(clipPlays) != null -> {
            val ic = backInterceptor.value
            if (ic == null || !ic()) setClipPlays(clipPlays, null)
        }
        getPendingCollection(pendingCollection) != null -> setPendingCollection(pendingCollection, null)
        getPendingSeason(pendingSeason) != null -> setPendingSeason(pendingSeason, null)
        // Closing the episode picker hands focus back to the key that opened it, which is the
        // episode or season key if one was stored, else the show's own key. The counter changes on
        // every close, even when that key is the same as before.
        getPendingEpisode(pendingEpisode) != null -> {
            val close = getPendingKey(pendingKey) ?: getPendingEpisode(pendingEpisode)?.ratingKey
            setSelectedKey(selectedKey, close)
            setRequestCounter(requestCounter, getRequestCounter(requestCounter) + 1)
            setPendingEpisode(pendingEpisode, null)
            setPendingKey(pendingKey, null)
        }
        getPendingItem(pendingItem) != null -> {
            setSelectedKey(selectedKey, getPendingItem(pendingItem)?.ratingKey)
            setRequestCounter(requestCounter, getRequestCounter(requestCounter) + 1)
            setPendingItem(pendingItem, null)
        }
        // Leaving settings or search resets everything to home: empty stack, no detail, news pane.
        getRouteKey(routeKey) == "settings" || getRouteKey(routeKey) == "search" -> {
            setRouteKey(routeKey, "home")
            setItemStack(itemStack, emptyList())
            setDetailItem(detailItem, null)
            setLibraryPane(libraryPane, LibraryPane.NEWS)
        }
        getItemStack(itemStack).isNotEmpty() -> setItemStack(itemStack, getItemStack(itemStack).dropLast(1))
        getDetailItem(detailItem) != null -> setDetailItem(detailItem, null)
        // A non-home route with a non-news pane returns to news first. The route key is kept, so
        // the next press requests exit.
        getRouteKey(routeKey) != "home" && getLibraryPane(libraryPane) != LibraryPane.NEWS ->
            setLibraryPane(libraryPane, LibraryPane.NEWS)
        else -> setExitRequest(exitRequest, "exit")
    }
}

private fun onEpisodeSelected(
    endpoint: ServerEndpoint?,
    errorText: MutableState<String>,
    client: PlexClient,
    store: SessionStore,
    playbackSettings: MutableState<PlaybackSettings>,
    clipPlays: MutableState<List<ClipPlay>?>,
    showKey: String,
    episode: Metadata,
    begin: EpisodeChoice,
    startShuffled: Boolean,
) {
    // With no endpoint nothing happens, and any earlier error text is left in place.
    val end = endpoint ?: return
    // The previous error is cleared before the request, so a stale message is not shown during
    // loading.
    errorText.value = ""
    Thread {
        val result = runCatching {
            // The series choice stored for this show is passed in, and the callback saves any new
            // choice under the same show key.
            buildEpisodeQueue(
                client,
                end,
                showKey,
                episode,
                playbackSettings.value,
                store.clientId(),
                begin,
                store.seriesChoice(showKey),
                { choice -> store.saveSeriesChoice(showKey, choice) },
                startShuffled,
            )
        }
        // An empty result and a failure give different messages. A failure without a message falls
        // back to "Lecture impossible".
        result.onSuccess { episodes ->
            runOnUi {
                if (episodes.isEmpty()) errorText.value = "Aucun fichier lisible"
                else clipPlays.value = episodes
            }
        }.onFailure { failure ->
            runOnUi { errorText.value = failure.message ?: "Lecture impossible" }
        }
    }.start()
}

private fun onItemPicked(
    libraryMode: Boolean,
    endpoint: ServerEndpoint?,
    libraryPane: MutableState<LibraryPane>,
    detailItem: MutableState<Metadata?>,
    pendingKey: MutableState<String?>,
    pendingSeason: MutableState<Metadata?>,
    pendingEpisode: MutableState<Metadata?>,
    itemStack: MutableState<List<Metadata>>,
    routeKey: MutableState<String>,
    librarySections: MutableState<List<LibrarySection>>,
    pendingItem: MutableState<Metadata?>,
    client: PlexClient,
    store: SessionStore,
    playbackSettings: MutableState<PlaybackSettings>,
    statusText: MutableState<String>,
    clipPlays: MutableState<List<ClipPlay>?>,
    meta: Metadata,
) {
    when {
        // Collections open a detail page only in library mode on the collections pane. Anywhere
        // else a collection reaches the last branch and is played.
        libraryMode && getLibraryPane(libraryPane) == LibraryPane.COLLECTIONS && meta.type == "collection" ->
            setDetailItem(detailItem, meta)
        meta.type == "show" -> {
            setPendingKey(pendingKey, meta.ratingKey)
            setPendingSeason(pendingSeason, null)
            setPendingEpisode(pendingEpisode, meta)
        }
        // An episode with a parent show opens that show's picker. The episode's own key is kept as
        // the pending key, so Back later returns focus to the episode. With a blank grandparent
        // key it falls to the last branch and plays directly.
        meta.type == "episode" && meta.grandparentRatingKey.isNotBlank() -> {
            setPendingKey(pendingKey, meta.ratingKey)
            setPendingSeason(pendingSeason, null)
            setPendingEpisode(
                pendingEpisode,
                Metadata(
                    ratingKey = meta.grandparentRatingKey,
                    type = "show",
                    title = meta.grandparentTitle,
                    thumb = meta.grandparentThumb,
                    art = meta.grandparentArt,
                    theme = meta.grandparentTheme,
                ),
            )
        }
        // A season with an added time above zero opens its show's picker, preselected on that
        // season. Other seasons are pushed onto the item stack below.
        meta.type == "season" && meta.added > 0 && meta.grandparentRatingKey.isNotBlank() -> {
            val show = Metadata(
                ratingKey = meta.grandparentRatingKey,
                type = "show",
                title = meta.grandparentTitle,
                thumb = meta.grandparentThumb,
                art = meta.grandparentArt,
                theme = meta.grandparentTheme,
            )
            setPendingKey(pendingKey, meta.ratingKey)
            setPendingSeason(pendingSeason, Metadata(ratingKey = meta.ratingKey, type = "season", title = meta.title, index = meta.index))
            setPendingEpisode(pendingEpisode, show)
        }
        meta.type == "season" -> setItemStack(itemStack, getItemStack(itemStack) + meta)
        meta.type == "movie" -> openMovie(endpoint, routeKey, librarySections, pendingItem, client, store, playbackSettings, statusText, clipPlays, meta)
        else -> endpoint?.let {
            Thread { startItemPlayback(client, it, meta, store, playbackSettings, clipPlays) }.start()
        }
    }
}
