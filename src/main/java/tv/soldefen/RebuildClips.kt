/*
 * Switches audio or subtitles by rebuilding the whole clip queue: stop the old transcode, record
 * both stream choices on the server, wait, reread metadata, then rebuild and resume the feature at
 * positionMs. Any error outside the inner guarded calls returns an empty list.
 */
package tv.soldefen

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import tv.soldefen.data.SessionStore
import tv.soldefen.player.PlaybackSettings
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.plex.preroll.ClipKind
import tv.soldefen.ui.player.ClipPlay

/**
 * Reconstruit toute la liste de clips pour une nouvelle piste audio/sous-titres à la
 * position [positionMs] : on coupe d'abord la transcodée courante, puis on ré-applique
 * audio/sous-titres côté serveur, on attend, puis on reconstruit la file.
 */
internal suspend fun rebuildClips(
    audioId: Int,
    lastPlay: Triple<Metadata, String, Boolean>,
    subId: Int,
    positionMs: Long,
    client: PlexClient,
    endpoint: ServerEndpoint,
    clip: ClipPlay,
    store: SessionStore,
    oldUrl: String,
    settings: MutableState<PlaybackSettings>,
): List<ClipPlay> = runCatching {
    var changeDiag = ""
    // A failed stop is ignored so the rebuild still goes ahead.
    runCatching {
        // The session id is read from the old URL's session query parameter; when it is absent an
        // empty string is sent.
        val oldSession = Uri.parse(oldUrl).getQueryParameter("session").orEmpty()
        client.stopTranscode(endpoint, oldSession)
    }
    // An audioId of zero or below sends nothing and counts as applied.
    val audioApplied = if (audioId > 0) {
        runCatching { client.setAudioStream(endpoint, clip.partId, audioId) }
            .isSuccess
    } else true
    // A negative subId is clamped to 0; a thrown error counts as not applied.
    val subtitlesApplied = runCatching {
        client.setSubtitleStream(endpoint, clip.partId, subId.coerceAtLeast(0))
    }.getOrDefault(false)
    // For example, "720" shows as "720p", while blank or "native" shows as native resolution.
    val resolutionLabel = if (lastPlay.second.isBlank() || lastPlay.second == "native") "résolution native" else "${lastPlay.second}p"
    changeDiag = "demandé : $resolutionLabel, audio #$audioId, ST #${subId.coerceAtLeast(0)}, " +
        "reprise à ${positionMs / 1000} s · enregistrement serveur : audio #$audioId " +
        "${if (audioApplied) "OK" else "ÉCHEC"} · ST #${subId.coerceAtLeast(0)} " +
        if (subtitlesApplied) "OK" else "ÉCHEC"
    // Attente de 5 secondes avant de relire les métadonnées et de reconstruire la file.
    delay(5_000L)
    // If the server returns no metadata, the earlier item is reused.
    val fresh = client.metadata(endpoint, clip.ratingKey) ?: lastPlay.first
    // Blank when audioId matches no track; buildQueue then gets the settings' audio language.
    val selectedAudioLanguage = clip.audios.firstOrNull { it.id == audioId }?.language.orEmpty()
    val rebuilt = buildQueue(
        client, endpoint, fresh, settings.value, store.clientId(),
        lastPlay.second,
        selectedAudioLanguage.ifBlank { settings.value.audioLanguage },
        if (subId > 0) subId.toString() else "off",
        false, false
    )
    // Only FEATURE clips change: they resume at positionMs, append the change summary and take the
    // selected language, even blank.
    rebuilt.map { item ->
        if (item.kind == ClipKind.FEATURE) {
            item.copy(
                startMs = positionMs,
                diag = item.diag + "\nDernier changement : relance complète · $changeDiag"
            )
                .copy(audioLanguage = selectedAudioLanguage)
        } else item
    }
}.getOrDefault(emptyList())
