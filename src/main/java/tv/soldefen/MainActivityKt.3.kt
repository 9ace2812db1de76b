package tv.soldefen

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.util.concurrent.Executors
import tv.soldefen.data.SessionStore
import tv.soldefen.player.PlaybackSettings
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.PlexInvite
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.plex.preroll.ClipKind
import tv.soldefen.ui.player.ClipPlay
import tv.soldefen.ui.shell.RailEntry
import tv.soldefen.update.AppUpdate
import tv.soldefen.update.UpdateOffer

/**
 * A single worker thread sends timeline reports one at a time, in the order they were queued, off
 * the caller's thread.
 */
private val timelineExecutor = Executors.newSingleThreadExecutor()

/** Fin de l'installation d'une mise à jour : retire la progression et affiche le résultat. */
private fun onUpdateInstalled(
    result: String?,
    progress: MutableFloatState,
    message: MutableState<String>,
    status: MutableState<String>
) {
    // -1 removes the progress display.
    progress.floatValue = -1f
    message.value = ""
    // A null result shows the prompt to confirm the install on screen.
    status.value = result ?: "Confirmez l'installation à l'écran"
}

/** Lance la lecture d'un média : la file est construite en arrière-plan. */
private fun onPlay(
    error: MutableState<String>,
    pending: MutableState<Triple<Metadata, String, Boolean>?>,
    scope: BoxScope,
    client: PlexClient,
    endpoint: ServerEndpoint,
    store: SessionStore,
    settings: MutableState<PlaybackSettings>,
    clips: MutableState<List<ClipPlay>?>,
    full: Metadata,
    resolution: String,
    audio: String,
    subtitles: String,
    resume: Boolean
) {
    error.value = ""
    // The request is recorded before the background build starts.
    pending.value = Triple(full, resolution, resume)
    Thread {
        loadQueue(scope, client, endpoint, full, store, resolution, audio, subtitles, resume, settings, error, clips)
    }.start()
}

private fun loadQueue(
    scope: BoxScope,
    client: PlexClient,
    endpoint: ServerEndpoint,
    metadata: Metadata,
    store: SessionStore,
    resolution: String,
    audio: String,
    subtitles: String,
    resume: Boolean,
    settings: MutableState<PlaybackSettings>,
    error: MutableState<String>,
    clips: MutableState<List<ClipPlay>?>
) {
    runCatching {
        buildQueue(client, endpoint, metadata, settings.value, store.clientId(), resolution, audio, subtitles, resume)
    }.onSuccess { queue ->
        runOnUi {
            // An empty queue is reported as an error and the clips stay as they were.
            if (queue.isEmpty()) {
                error.value = "Aucun fichier lisible"
            } else {
                clips.value = queue
            }
        }
    }.onFailure { e ->
        runOnUi { error.value = e.message ?: "Lecture impossible" }
    }
}

/** File d'attente réduite aux bandes-annonces d'un film, lancées depuis sa page. */
private fun loadTrailers(
    client: PlexClient,
    endpoint: ServerEndpoint,
    metadata: Metadata,
    store: SessionStore,
    settings: MutableState<PlaybackSettings>,
    clips: MutableState<List<ClipPlay>?>
) {
    val queue = trailerQueue(client, endpoint, metadata, settings.value, store.clientId())
    runOnUi {
        // An empty trailer list leaves the current clips unchanged.
        if (queue.isNotEmpty()) {
            clips.value = queue
        }
    }
}

private fun selectFrenchAudio(scope: BoxScope, client: PlexClient, endpoint: ServerEndpoint, play: ClipPlay) {
    // Failure is ignored and playback continues with the current track.
    runCatching { client.setAudioStream(endpoint, play.partId, play.frStreamId) }
}

private fun learnCompat(
    endpoint: ServerEndpoint?,
    store: SessionStore,
    clips: MutableState<List<ClipPlay>?>,
    settings: MutableState<PlaybackSettings>,
    scope: BoxScope,
    client: PlexClient
) {
    val feature = clips.value?.firstOrNull { it.kind == ClipKind.FEATURE }
    val ratingKey = feature?.ratingKey
    // The rebuilt queue resumes only if the feature was starting past zero.
    val resume = (feature?.startMs ?: 0L) > 0L
    // Mode compatibilité automatique : mémorise le titre et reconstruit sa file avec les réglages mis à jour.
    if (endpoint != null && ratingKey != null && !settings.value.compat &&
        settings.value.compatMode == "auto" && ratingKey !in settings.value.compatTitles
    ) {
        store.learnCompat(ratingKey)
        settings.value = store.settings()
        // The settings are reloaded first, so the title is now in compatTitles and is not learned
        // twice. Trailers are dropped only for this rebuild, so replay goes straight to the
        // feature.
        val compatSettings = settings.value.copy(trailerCount = 0)
        Thread { rebuildQueue(scope, client, endpoint, ratingKey, compatSettings, store, resume, clips) }.start()
    }
}

private fun rebuildQueue(
    scope: BoxScope,
    client: PlexClient,
    endpoint: ServerEndpoint,
    ratingKey: String,
    settings: PlaybackSettings,
    store: SessionStore,
    resume: Boolean,
    clips: MutableState<List<ClipPlay>?>
) {
    val queue = runCatching {
        client.metadata(endpoint, ratingKey)?.let {
            buildQueue(client, endpoint, it, settings, store.clientId(), null, null, null, resume, false)
        }
    }.getOrNull().orEmpty()
    runOnUi {
        if (queue.isNotEmpty()) {
            clips.value = queue
        }
    }
}

private fun saveHiddenLibraries(
    store: SessionStore,
    endpoint: ServerEndpoint?,
    scope: BoxScope,
    client: PlexClient,
    sections: MutableState<List<LibrarySection>>,
    rail: MutableState<List<RailEntry>>,
    selection: MutableState<String>,
    target: ServerEndpoint,
    hidden: Set<String>
) {
    // Saved for the target server even when another server is on screen.
    store.saveHiddenLibraries(target.clientIdentifier, hidden)
    // Seul le serveur affiché doit recharger ses bibliothèques.
    if (target.clientIdentifier == endpoint?.clientIdentifier) {
        Thread { reloadSections(scope, client, target, store, sections, rail, selection) }.start()
    }
}

private fun reloadSections(
    scope: BoxScope,
    client: PlexClient,
    endpoint: ServerEndpoint,
    store: SessionStore,
    sections: MutableState<List<LibrarySection>>,
    rail: MutableState<List<RailEntry>>,
    selection: MutableState<String>
) {
    val all = runCatching { client.sections(endpoint) }.getOrNull()
    runOnUi {
        if (all != null) {
            val shown = visibleSections(store, endpoint, all)
            sections.value = shown
            rail.value = railEntries(shown)
            // L'entrée sélectionnée a disparu du rail : retour à l'accueil.
            if (rail.value.none { it.id == selection.value }) {
                selection.value = "home"
            }
        }
    }
}

private fun onAcceptInvites(
    invites: List<PlexInvite>,
    tokenState: MutableState<String?>,
    busy: MutableState<Boolean>,
    servers: MutableState<List<ServerEndpoint>>,
    index: MutableState<Int>,
    scope: BoxScope,
    client: PlexClient,
    store: SessionStore,
    invitesState: MutableState<List<PlexInvite>?>,
    notice: MutableState<String>,
    items: MutableState<List<Metadata>>,
    selection: MutableState<String>,
    flag: MutableState<Boolean>
) {
    val token = tokenState.value
    // Without a token, or while an acceptance is running, nothing happens and no state changes.
    if (token.isNullOrBlank() || busy.value) return
    busy.value = true
    // Captured before accepting, so new servers are judged against the list as it was.
    val known = servers.value.map { it.clientIdentifier }.toSet()
    val currentServerId = servers.value.getOrNull(index.value)?.clientIdentifier
    val server = invites.any { it.server }
    Thread(
        AcceptInvitesTask(
            scope, invites, client, token, server, known, store,
            { busy.value = it },
            { invitesState.value = it },
            { notice.value = it },
            currentServerId,
            { servers.value = it },
            { items.value = it },
            { index.value = it },
            { selection.value = it },
            { flag.value = it }
        )
    ).start()
}

private class AcceptInvitesTask(
    private val scope: BoxScope,
    private val invites: List<PlexInvite>,
    private val client: PlexClient,
    private val token: String,
    private val server: Boolean,
    private val known: Set<String?>,
    private val store: SessionStore,
    private val setBusy: (Boolean) -> Unit,
    private val setInvites: (List<PlexInvite>?) -> Unit,
    private val setNotice: (String) -> Unit,
    private val currentServerId: String?,
    private val setServers: (List<ServerEndpoint>) -> Unit,
    private val setItems: (List<Metadata>) -> Unit,
    private val setIndex: (Int) -> Unit,
    private val setSelection: (String) -> Unit,
    private val setFlag: (Boolean) -> Unit
) : Runnable {
    override fun run() {
        val result = runCatching {
            invites.forEach { client.acceptInvite(token, it) }
            // Pour un partage serveur, on réinterroge jusqu'à six fois, en s'arrêtant
            // dès qu'un nouveau serveur est visible.
            var servers = emptyList<ServerEndpoint>()
            // Each missed try sleeps 2.5 s, even the last, so a server share can take six fetches
            // and 15 s before the last list is returned as is.
            for (attempt in 0 until 6) {
                // An endpoint that reach cannot resolve is kept as listed rather than dropped.
                servers = client.chooseServers(client.resources(token)).map { client.reach(it) ?: it }
                // For a friend request alone, one fetch is enough.
                if (!server || servers.any { it.clientIdentifier !in known }) break
                Thread.sleep(2_500)
            }
            servers
        }
        runOnUi { onInvitesAccepted(result, known, currentServerId, server) }
    }

    private fun onInvitesAccepted(result: Result<List<ServerEndpoint>>, known: Set<String?>,
                                   currentServerId: String?, server: Boolean) {
        setBusy(false); setInvites(null)
        result.onSuccess { servers ->
            val newIndex = servers.indexOfFirst { it.clientIdentifier !in known }
            val keepIndex = servers.indexOfFirst { it.clientIdentifier == currentServerId }
            // A newly seen server wins, then the server shown before, then the first one. Example:
            // known {A, B}, result [A, C, B], current B gives index 1 (C).
            val selected = newIndex.takeIf { it >= 0 } ?: keepIndex.coerceAtLeast(0)
            store.saveServers(servers, selected); setServers(servers); setItems(emptyList()); setIndex(selected)
            if (newIndex >= 0) {
                setNotice("Accepté : serveur « ${servers[newIndex].name} » ajouté")
                setSelection("home"); setFlag(true)
            } else setNotice(if (server) "Accepté : le serveur partagé n'est pas encore visible, revérifiez dans un instant" else "Demande d'ami acceptée")
        }.onFailure { setNotice("Acceptation impossible, réessayez") }
    }
}

private fun reportTimeline(current: ServerEndpoint?, state: ReportState, clientId: String?,
                           adapter: PlexClient, ratingKey: String, stage: String, offsetMs: Long,
                           durationMs: Long) {
    // Without a server nothing is sent and the last sent state is kept.
    if (current == null) return

    val now = SystemClock.elapsedRealtime()
    val fingerprint = "$ratingKey:$stage"
    // Un même état n'est renvoyé qu'après 10 s, sauf l'arrêt qui part toujours.
    val shouldSend = synchronized(state) {
        // The shared state is checked and updated under one lock, so two concurrent callers cannot
        // both send the same report. Example: "playing" sent at 0 s is skipped at 4 s and sent
        // again at 10 s, while a switch to "paused" goes out at once.
        if (fingerprint != state.tag || stage == "stopped" || now - state.at >= 10_000) {
            state.tag = fingerprint; state.at = now; true
        } else false
    }
    if (shouldSend) {
        timelineExecutor.execute { adapter.timeline(current, ratingKey, stage, offsetMs, durationMs, clientId) }
    }
}

private fun installUpdate(
    update: AppUpdate,
    context: Context,
    offer: UpdateOffer,
    message: MutableState<String>,
    progress: MutableFloatState,
    state2: MutableState<String>,
    state3: MutableState<String>
) {
    val result = update.fetchAndInstall(
        context,
        offer,
        { text: String -> runOnUi { message.value = text } },
        { fraction: Float -> runOnUi { progress.floatValue = fraction } }
    )
    runOnUi { showUpdateStatus(result, progress, message, state2, state3) }
}
