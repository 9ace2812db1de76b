package tv.soldefen

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import tv.soldefen.data.SeriesChoice
import tv.soldefen.player.Delivery
import tv.soldefen.player.DeliveryPlanner
import tv.soldefen.player.DeviceCodecs
import tv.soldefen.player.PlaybackSettings
import tv.soldefen.player.StreamUrlFactory
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.MediaInfo
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.plex.preroll.ClipKind
import tv.soldefen.ui.detail.MovieFacts
import tv.soldefen.ui.player.ClipPlay
import tv.soldefen.ui.shell.LibraryPane
import tv.soldefen.ui.shell.RailEntry
import tv.soldefen.ui.shell.Shelf

/** Transcode URL for [media], optionally downscaled to [height]. */
private fun streamFor(
    option: MovieFacts.SubtitleOption?,
    endpoint: ServerEndpoint,
    metadata: Metadata,
    clientId: String?,
    media: MediaInfo,
    downscale: Boolean,
    height: Int?,
    safeAudio: Boolean,
    useH265: Boolean,
    convertAudio: Boolean,
    copyVideo: Boolean,
    audioStreamId: Int,
    // Defaults to the chosen subtitle's stream id, or 0 when there is none.
    subtitleStreamId: Int = option?.id?.toIntOrNull() ?: 0,
    isTrailer: Boolean = false
): String = StreamUrlFactory.transcode(
    baseUrl = endpoint.uri,
    ratingKey = metadata.ratingKey,
    token = endpoint.accessToken,
    clientIdentifier = clientId,
    audioStreamId = audioStreamId,
    subtitleStreamId = subtitleStreamId,
    partIndex = metadata.media.indexOf(media).coerceAtLeast(0),
    targetHeight = if (downscale) height.toString() else null,
    targetBitrate = if (downscale) bitrateFor(height) else null,
    // Downscaled: also ask Plex for the matching video codec.
    videoCodec = if (safeAudio && downscale) (if (useH265) "hevc" else "h264") else null,
    audioCodec = if (safeAudio) (if (convertAudio) DeviceCodecs.convertedAudio() else "aac") else null,
    videoCopy = !downscale && copyVideo,
    isTrailer = isTrailer,
    maxVideoBitrate = useH265,
    maxAudioChannels = if (safeAudio) 6 else null
)


/**
 * Builds the trailer queue for a movie: its extras of type "trailer".
 */
private fun trailerQueue(
    client: PlexClient,
    server: ServerEndpoint,
    feature: Metadata,
    settings: PlaybackSettings,
    clientId: String?
): List<ClipPlay> {
    // Either condition marks an extra as a trailer.
    val trailers = client.extras(server, feature.ratingKey)
        .filter { it.extraType == 1 || it.type == "trailer" }
    return trailers.mapNotNull { trailer ->
        // Fetch the full item for its media; fall back to the listing entry.
        val playable = client.metadata(server, trailer.ratingKey) ?: trailer
        // A trailer with no media part is dropped from the queue instead of failing the whole
        // list.
        val partKey = playable.media.firstOrNull()?.part?.firstOrNull()?.key ?: return@mapNotNull null
        val trailerVideo = playable.media.firstOrNull()?.videoCodec
        val trailerAudio = playable.media.firstOrNull()?.audioCodec
        // Direct play is used only when the planner picks Delivery.DIRECT for this trailer's
        // codecs. Any other delivery falls back to the transcode URL, and the same flag is passed
        // on as useExo.
        val trailerUseExo = DeliveryPlanner.choose(
            engine = settings.engine,
            player = settings.player,
            videoCodec = trailerVideo, audioCodec = trailerAudio,
            platformDecodes = DeviceCodecs::decodes,
            canTranscode = DeviceCodecs.ffmpegPresent()
        ).delivery == Delivery.DIRECT
        ClipPlay(
            url = if (trailerUseExo) {
                StreamUrlFactory.direct(server.uri, partKey, server.accessToken)
            } else {
                // The transcode URL uses the listing entry's ratingKey, while the direct URL uses
                // the part key of the fetched item.
                StreamUrlFactory.transcode(
                    baseUrl = server.uri, ratingKey = trailer.ratingKey, token = server.accessToken,
                    clientIdentifier = clientId
                )
            },
            label = playable.title?.takeIf { it.isNotBlank() } ?: "Bande-annonce",
            kind = ClipKind.TRAILER,
            ratingKey = trailer.ratingKey,
            info = "Bande-annonce",
            direct = trailerUseExo
        )
    }
}


/** Posts [block] on the main thread. */
private fun runOnUi(block: () -> Unit) {
    // The block is always queued, never run inline, even when the caller is already on the main
    // thread.
    Handler(Looper.getMainLooper()).post(block)
}


// ── autoplay ───────────────────────────────────────────────────────────────

/** Titles one episode clip with its "S1 · E1 — title" line. */
private fun episodeLabel(clip: ClipPlay, episode: Metadata): ClipPlay {
    // The code needs both indices above 0. For example, parentIndex 2 and index 5 give "S2 · E5",
    // and a zero index gives no code.
    val code = if (episode.parentIndex > 0 && episode.index > 0)
        "S${episode.parentIndex} · E${episode.index}" else ""
    // Blank parts are dropped before joining, so a missing code leaves just the title. With
    // neither, "Épisode" is used.
    val title = listOf(code, episode.title).filter { !it.isNullOrBlank() }
        .joinToString(" — ").ifBlank { "Épisode" }
    return clip.copy(label = title)
}

/**
 * Builds an episode's playback queue, extended with the next episodes so
 * playback chains across episodes (and seasons). The audio and resolution
 * chosen for the first episode apply to all; subtitles are matched per episode
 * by language. The [remembered] choice fills in what [picked] leaves open, and
 * the resulting choice is reported back through [onChoice].
 */
private fun buildEpisodeQueue(
    client: PlexClient,
    server: ServerEndpoint,
    showKey: String?,
    first: Metadata,
    settings: PlaybackSettings,
    clientId: String?,
    picked: EpisodeChoice?,
    remembered: SeriesChoice?,
    onChoice: (SeriesChoice) -> Unit,
    resume: Boolean = false
): List<ClipPlay> {
    // A failure here is not caught and reaches the caller, unlike the later episode fetches, which
    // are wrapped in runCatching.
    val full = client.metadata(server, first.ratingKey) ?: first
    val resolution = picked?.resolution ?: "native"
    val availableAudio = MovieFacts.audioChoicesLabeled(full).map { it.first }
    // The explicit pick wins first. The remembered audio is used only if this episode still offers
    // it. Otherwise the default for the settings language applies.
    val audio = picked?.audio
        ?: remembered?.audio?.takeIf { it in availableAudio }
        ?: MovieFacts.defaultAudio(full, settings.audioLanguage)
    // Once a remembered choice exists, it replaces the settings default even when it matches
    // nothing, which leaves no subtitle.
    val subtitle = picked?.subtitleId
        ?: if (remembered != null) MovieFacts.subtitleMatch(full, remembered.subtitleLanguage, remembered.subtitleForced)
        else MovieFacts.defaultSubtitle(full, settings.subtitleLanguage)
    val sub = MovieFacts.subtitleOption(full, subtitle)
    // With no subtitle, this reports an empty language and forced = false.
    onChoice(SeriesChoice(audio, sub?.language.orEmpty(), sub?.forced ?: false))

    val queue = mutableListOf<ClipPlay>()
    queue += buildQueue(client, server, full, settings, clientId, resolution, audio, subtitle, resume = resume)
        .map { episodeLabel(it, full) }
    // If the first episode yields no clips, no further episodes are chained.
    if (queue.isEmpty()) return queue

    // The next episodes, capped at five. Each is fetched in turn and gets the
    // subtitle matching the first episode's subtitle language.
    val showRk = showKey?.takeIf { it.isNotBlank() }
        ?: first.grandparentRatingKey.takeIf { it.isNotBlank() } ?: return queue
    // If the episode list fails to load, the queue stays at the first episode.
    val episodes = runCatching { client.allEpisodes(server, showRk) }.getOrDefault(emptyList())
    val startIndex = episodes.indexOfFirst { it.ratingKey == first.ratingKey }
    // Chaining also stops when the first episode is missing from the show's list.
    if (startIndex < 0) return queue
    // Specials (season 0) are skipped unless playback started in season 0.
    val upcoming = episodes.drop(startIndex + 1).filter { it.parentIndex > 0 || first.parentIndex == 0 }
    // The cap applies after specials are filtered out, so up to five regular episodes follow. They
    // reuse the first episode's resolution and audio, and resume is passed only for the first.
    upcoming.take(5).forEach { next ->
        // Fetch the full episode; skip it when that fails.
        val episode = runCatching { client.metadata(server, next.ratingKey) }.getOrNull() ?: return@forEach
        // With no subtitle on the first episode, the match is made against an empty language.
        val episodeSub = MovieFacts.subtitleMatch(episode, sub?.language ?: "", sub?.forced == true)
        // A failure building one episode skips only that episode, and the chain continues with the
        // next.
        queue += runCatching { buildQueue(client, server, episode, settings, clientId, resolution, audio, episodeSub) }
            .getOrDefault(emptyList())
            .map { episodeLabel(it, episode) }
    }
    return queue
}


/** State writers: each stores [value] in the given state. */
private fun setIntState(state: MutableIntState, value: Int) { state.intValue = value }

private fun setQueryState(state: MutableState<String>, value: String) { state.value = value }

private fun setServerList(state: MutableState<List<ServerEndpoint>>, value: List<ServerEndpoint>) { state.value = value }

private fun setSettings(state: MutableState<PlaybackSettings>, value: PlaybackSettings) { state.value = value }

private fun setRailEntries(state: MutableState<List<RailEntry>>, value: List<RailEntry>) { state.value = value }

private fun setLibrarySections(state: MutableState<List<LibrarySection>>, value: List<LibrarySection>) { state.value = value }

private fun setMetadataList(state: MutableState<List<Metadata>>, value: List<Metadata>) { state.value = value }

private fun setFilterState(state: MutableState<String>, value: String) { state.value = value }

private fun setPane(state: MutableState<LibraryPane>, value: LibraryPane) { state.value = value }

private fun setShelves(state: MutableState<List<Shelf>>, value: List<Shelf>) { state.value = value }

private fun setFeaturedList(state: MutableState<List<Metadata>>, value: List<Metadata>) { state.value = value }

private fun setRecentList(state: MutableState<List<Metadata>>, value: List<Metadata>) { state.value = value }

private fun setSelectedMetadata(state: MutableState<Metadata?>, value: Metadata?) { state.value = value }

private fun setLabelState(state: MutableState<String?>, value: String?) { state.value = value }

private fun setProgressState(state: MutableFloatState, value: Float) { state.floatValue = value }

private fun setHeaderState(state: MutableState<String>, value: String) { state.value = value }
