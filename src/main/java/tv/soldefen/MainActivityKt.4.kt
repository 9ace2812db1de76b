package tv.soldefen

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.soldefen.data.SessionStore
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.ui.shell.Shelf

private fun resetInstallPrompt(
    message: String?,
    installProgress: MutableFloatState,
    installStatus: MutableState<String?>,
    installPrompt: MutableState<String?>,
    updateOffer: MutableState<UpdateOffer?>
) {
    setProgress(installProgress, -1f)
    setStatus(installStatus, "")
    setPrompt(installPrompt, message ?: "Confirmez l'installation à l'écran")
    setUpdateOffer(updateOffer, null)
}

private fun signOut(
    store: SessionStore,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    servers: MutableState<List<ServerEndpoint>>
) {
    setError(error, null)
    store.clearSession()
    setNotice(notice, null)
    setServers(servers, emptyList())
}

private fun closeApp(
    context: Context,
    error: MutableState<String?>
) {
    setError(error, null)
    (context as? Activity)?.finish()
}

private suspend fun <T> PlexClient.stage(
    start: Float,
    end: Float,
    publish: (Float) -> Unit,
    block: () -> T
): T {
    return try {
        // Sans taille annoncée, la part est estimée sur les octets reçus + 24 000.
        onBytes = { received, expected ->
            val scale = if (expected > 0) expected.toFloat() else received + 24_000f
            // Capped at 0.98 so the bar reaches end only through the finally block, once block has
            // returned. With no expected size, 24,000 bytes received gives 24,000 / 48,000 = 0.5.
            val part = (received / scale).coerceIn(0f, 0.98f)
            publish(start + (end - start) * part)
        }
        withContext(Dispatchers.IO) { block() }
    } finally {
        onBytes = null
        publish(end)
    }
}

/**
 * Charge les étagères de l'accueil (films/séries), l'avancement étant signalé via [publish]
 * de [start] à [end] de la barre.
 */
private suspend fun PlexClient.loadHome(
    server: ServerEndpoint,
    sections: List<LibrarySection>,
    start: Float,
    end: Float,
    publish: (Float) -> Unit
): List<Shelf> {
    val movieSections = sections.filter { it.type == "movie" }
    val showSections = sections.filter { it.type == "show" }

    // Deux tâches par section (en cours, puis ajouts récents), chacune avec une part égale de la barre.
    val tasks = buildList<() -> List<Metadata>> {
        movieSections.forEach { s ->
            add { runCatching { onDeck(server, s.key) }.getOrDefault(emptyList()) }
            add { runCatching { recentlyAdded(server, s.key) }.getOrDefault(emptyList()) }
        }
        showSections.forEach { s ->
            add { loadHomeShowOnDeck(this, this@loadHome, server, s) }
            add { loadHomeShowRecent(this, this@loadHome, server, s) }
        }
    }

    // With no sections, the bar still jumps to end and the four shelves are still returned, empty.
    if (tasks.isEmpty()) {
        publish(end)
        return listOf(
            Shelf("Films - Continuer à voir", emptyList()),
            Shelf("Films - Derniers ajouts", emptyList()),
            Shelf("Séries - Continuer à voir", emptyList()),
            Shelf("Séries - Derniers ajouts", emptyList())
        )
    }

    // Example: start 0, end 1, four tasks gives span 0.25, so task 2 covers 0.5 to 0.75.
    val span = (end - start) / tasks.size
    val results = tasks.mapIndexed { i, task ->
        stage(start + span * i, start + span * (i + 1), publish, task)
    }

    // Les résultats alternent par section « en cours » puis « ajouts récents », films d'abord.
    val movieTaskCount = movieSections.size * 2
    // Parity holds only because each section adds exactly two tasks, on deck first, with all movie
    // tasks before show tasks.
    return listOf(
        Shelf("Films - Continuer à voir", results.filterIndexed { i, _ -> i < movieTaskCount && i % 2 == 0 }.flatten()),
        Shelf("Films - Derniers ajouts", results.filterIndexed { i, _ -> i < movieTaskCount && i % 2 == 1 }.flatten()),
        Shelf("Séries - Continuer à voir", results.filterIndexed { i, _ -> i >= movieTaskCount && i % 2 == 0 }.flatten().map { m -> seriesPoster(m) }),
        Shelf("Séries - Derniers ajouts", results.filterIndexed { i, _ -> i >= movieTaskCount && i % 2 == 1 }.flatten().map { m -> seriesPoster(m) })
    )
}
