package tv.soldefen

import tv.soldefen.player.Delivery
import tv.soldefen.player.DeliveryPlanner
import tv.soldefen.player.DeviceCodecs
import tv.soldefen.player.PlaybackSettings
import tv.soldefen.player.PlayerKind
import tv.soldefen.player.StreamUrlFactory
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.plex.preroll.ClipKind
import tv.soldefen.ui.detail.MovieFacts
import tv.soldefen.ui.player.AudioChoice
import tv.soldefen.ui.player.ClipPlay
import tv.soldefen.ui.player.SubChoice

// Builds the playback queue for a feature and its extras, turning each entry into a clip when it can.
internal fun buildQueue(
    client: PlexClient, server: ServerEndpoint, feature: Metadata, settings: PlaybackSettings,
    clientId: String, resolution: String, audioLanguage: String, subtitleMode: String,
    resume: Boolean, bonus: Boolean,
): List<ClipPlay> {
    // A resume request counts only when the feature has a saved offset above zero. A resumed
    // feature gets no trailers in front of it.
    val isResume = resume && feature.viewOffset > 0L
    val preRollTrailers =
        if (feature.type == "movie" && bonus && !isResume) kotlin.runCatching {
            client.cinemaQueue(server, feature.ratingKey, maxTrailers = 0)
        }.getOrDefault(emptyList())
        else emptyList()
    // The cinema queue is used only when it contains the feature itself. Otherwise the feature
    // plays alone, which is also the result when the queue call fails.
    val queue = if (preRollTrailers.any { it.ratingKey == feature.ratingKey }) preRollTrailers else listOf(feature)
    // Any exception while building an entry drops only that entry (getOrNull, then mapNotNull), so
    // one bad extra never empties the queue.
    return queue.mapNotNull { item ->
        kotlin.runCatching {
            val kind = when {
                // The feature is matched by ratingKey first, so it stays FEATURE even if its type
                // or extraType marks it as a trailer.
                item.ratingKey == feature.ratingKey -> ClipKind.FEATURE
                item.type.equals("trailer", true) || item.extraType == 1 -> ClipKind.TRAILER
                else -> ClipKind.PREROLL
            }
            // Metadata is fetched only when the item has no media and has a key. A null fetch
            // keeps the partial item.
            val full =
                if (item.media.isNotEmpty() || item.ratingKey.isBlank()) item
                else client.metadata(server, item.ratingKey) ?: item
            val label = when (kind) {
                ClipKind.FEATURE -> "Film"; ClipKind.TRAILER -> "Bande-annonce"; ClipKind.PREROLL -> "Bonus"
            }
            // Only a non-empty, all-digit ratingKey is treated as a library item that can be
            // transcoded or have streams selected.
            val libraryItem = full.ratingKey.isNotEmpty() && full.ratingKey.all { it.isDigit() }
            val cand = MovieFacts.bestMedia(full) ?: full.media.firstOrNull()
            val directKey = cand?.part?.firstOrNull()?.key
            val codec = cand?.videoCodec
            val audioCodec = cand?.audioCodec
            val preferred = if (kind == ClipKind.FEATURE) audioLanguage else ""
            val subOpt =
                if (kind == ClipKind.FEATURE) MovieFacts.subtitleOption(full, subtitleMode)
                else null
            val displayAudp =
                preferred.takeIf { it.isNotBlank() }?.let { MovieFacts.audioCodec(full, it) }
            val audCodec = displayAudp ?: audioCodec.orEmpty()
            // DTS variants are collapsed to "dts" before the planner sees them. Other codecs pass
            // through, and blank becomes null.
            val channels = when (audCodec.lowercase()) {
                "dts-hd", "dca", "dtshd" -> "dts"; else -> displayAudp ?: audioCodec
            }?.takeIf { it.isNotBlank() }
            val playAudioStreamId =
                if (preferred.isNotBlank()) MovieFacts.audioStreamId(full, preferred) else null
            val targetH = if (kind == ClipKind.FEATURE) MovieFacts.targetHeight(resolution) else null
            val sourceH = MovieFacts.targetHeight(cand?.videoResolution ?: "")
            val choice = DeliveryPlanner.choose(
                settings.engine, settings.player, codec, channels, DeviceCodecs::decodes, DeviceCodecs.ffmpegPresent(),
            )
            // Scaling is needed when a target is set and the source height is unknown or taller. A
            // 720 target with a 1080 source scales, but a 1080 target with a 720 source does not.
            val needsScale = targetH != null && (sourceH == null || targetH < sourceH)
            val scaleHevc =
                needsScale && settings.player != PlayerKind.MPV && (codec ?: "").lowercase() in setOf("hevc", "h265") && DeviceCodecs.decodes("hevc")
            // Compat mode forces a transcode only for the feature on a non-MPV player with DTS or
            // TrueHD audio.
            val compatOverride = (settings.compat || feature.ratingKey in settings.compatTitles) &&
                    kind == ClipKind.FEATURE &&
                    settings.player != PlayerKind.MPV &&
                    audCodec.lowercase() in setOf("dca", "dts", "dtshd", "dts-hd", "truehd")
            val delivery = if (compatOverride) Delivery.TRANSCODE else choice.delivery
            val deviceHevc = codec.isNullOrBlank() || DeviceCodecs.decodes(codec)
            val streamReal = delivery == Delivery.DIRECT && libraryItem && !needsScale
            val force = settings.player != PlayerKind.MPV
            // 0 stands for "no subtitle" when there is no option or its id is not numeric.
            val subHlsId = subOpt?.id?.toIntOrNull() ?: 0
            val src = when {
                !libraryItem -> {
                    // A non-library entry is playable only from a direct key under /library/ or an
                    // http URL. Any other entry is dropped from the queue.
                    if (directKey.isNullOrBlank() || !(directKey.startsWith("/library/") || directKey.startsWith("http")))
                        return@mapNotNull null
                    StreamUrlFactory.direct(server.uri, directKey, server.accessToken)
                }

                delivery == Delivery.DIRECT && !directKey.isNullOrBlank() && !needsScale ->
                    StreamUrlFactory.direct(server.uri, directKey, server.accessToken)

                else -> {
                    // indexOf gives -1 when cand is null or not in the list, so the index is
                    // clamped to the first version.
                    val qik = maxOf(full.media.indexOf(cand), 0)
                    StreamUrlFactory.transcode(
                        server.uri, full.ratingKey, server.accessToken, clientId,
                        audioStreamId = playAudioStreamId, subtitleStreamId = subHlsId, mediaIndex = qik,
                        maximumResolutionH = if (needsScale) targetH.toString() else null,
                        videoBitrate = if (needsScale) bitrateFor(targetH) else null,
                        videoCodec = if (force && needsScale) if (scaleHevc) "hevc" else "h264" else null,
                        audioCodec = when {
                            // Audio is left untouched when the player is MPV or the stream is real
                            // direct play.
                            !force || streamReal -> null
                            compatOverride -> DeviceCodecs.convertedAudio()
                            else -> "aac"
                        },
                        copyTs = !needsScale && deviceHevc,
                        hevc10 = scaleHevc,
                        audioChannels = if (force) 6 else null,
                    )
                }
            }
            val aud = if (kind == ClipKind.FEATURE && libraryItem)
                MovieFacts.frenchStream(full) else null
            val assets = setOf("srt", "ass", "ssa", "vtt", "subrip")
            val subs = if (kind == ClipKind.FEATURE && libraryItem) {
                val partedPartStreamIds = cand?.part?.flatMap {
                    it.stream
                }?.filter {
                    it.streamType == 3
                }
                    ?.map { it.id.toString() }
                    ?.toSet().orEmpty()
                // Subtitles are limited to streams of the version being played. If that version
                // lists no subtitle streams, every option is kept.
                MovieFacts.subtitleOptions(full).filter {
                    it.id != "off" && (partedPartStreamIds.isEmpty() || it.id in partedPartStreamIds)
                }.mapNotNull { o ->
                    val sid = o.id.toIntOrNull() ?: return@mapNotNull null
                    val url =
                        if (o.external && o.codec.lowercase() in assets) client.fileUrl(
                            server,
                            o.key
                        ).orEmpty() else ""
                    SubChoice(sid, o.label, o.language, o.forced, o.codec, o.external, url)
                }
            } else emptyList()
            val cur =
                cand?.part?.flatMap { it.stream }?.firstOrNull { it.streamType == 3 && it.selected }?.id
                    ?: 0
            // The server-side subtitle choice is written only for a library feature whose wanted
            // stream differs from the selected one. A failed call is logged as ÉCHEC instead of
            // throwing.
            val selection =
                if (kind != ClipKind.FEATURE || !libraryItem || cur == subHlsId) "sélection serveur : #$cur (inchangée)"
                else {
                    val ok =
                        kotlin.runCatching { client.setSubtitleStream(server, MovieFacts.partId(full), subHlsId) }
                            .getOrDefault(false)
                    "sélection serveur : #$cur → #$subHlsId (${if (ok) "enregistrée" else "ÉCHEC"})"
                }
            val cura =
                cand?.part?.flatMap { it.stream }?.firstOrNull { it.streamType == 2 && it.selected }?.id
                    ?: 0
            val audLog = when {
                // Audio is not changed on the server for direct play or when no preferred stream
                // id above zero exists.
                kind != ClipKind.FEATURE || !libraryItem || streamReal ||
                        (playAudioStreamId ?: 0) <= 0 || cura == playAudioStreamId -> "sélection serveur audio : #$cura (inchangée)"

                else -> {
                    val target = playAudioStreamId ?: 0
                    // Success means the call did not throw. Its return value is ignored.
                    val ok = kotlin.runCatching {
                        client.setAudioStream(
                            server,
                            MovieFacts.partId(full),
                            target
                        )
                    }.isSuccess
                    "sélection serveur audio : #$cura → #$target (${if (ok) "enregistrée" else "ÉCHEC"})"
                }
            }
            val diag = if (kind == ClipKind.FEATURE) buildList {
                add("Versions : ${full.media.size} · lue : #${full.media.indexOf(cand)} · réglage ST départ : \"$subtitleMode\" · choisi : ${subOpt?.id ?: "aucun"}")
                add(selection); add(audLog)
                add("Plan : ${delivery.name} · baisse de résolution : ${if (needsScale) "oui (cible $targetH, source ${sourceH ?: "?"}, sortie ${if (scaleHevc) "HEVC" else "H.264"})" else "non"}")
                full.media.forEachIndexed { i, m ->
                    val s = m.part.flatMap { it.stream }.filter { it.streamType == 3 }
                    add("V$i ${m.videoResolution} ${m.videoCodec} ${m.part.firstOrNull()?.container.orEmpty()} · ${s.size} ST")
                    // At most 8 subtitle streams per version are listed, which keeps the
                    // diagnostic short.
                    s.take(8)
                        .forEach { st -> add("  #${st.id} ${st.codec} ${st.languageCode.ifBlank { st.language }}${if (st.forced) " forcé" else ""}${if (st.selected) " SÉLECTIONNÉ" else ""}${if (st.key.isBlank()) "" else " externe"}") }
                }
            }.joinToString("\n")
            else ""
            val reasonText = if (compatOverride) "mode compatible : son converti" else choice.reason
            // Resume backs off 5 s and never goes below 0, so an offset of 3 000 ms starts at 0.
            // The feature's own offset wins over the fetched one when it is above zero. The aspect
            // ratio is 0f when the dimensions are unknown.
            ClipPlay(
                url = src,
                label = label,
                kind = kind,
                ratingKey = full.ratingKey.ifBlank { feature.ratingKey },
                info = listOf(reasonText, codec, audioCodec, cand?.videoResolution).filter {
                    !it.isNullOrBlank()
                }.joinToString(" · "),
                audioLanguage = preferred,
                textLanguage = subOpt?.language ?: "",
                textMode = if (subOpt == null) "off" else if (subOpt.forced) "forced" else "full",
                direct = streamReal,
                fileResolution = cand?.videoResolution ?: "",
                subtitleCodec = subOpt?.codec ?: "",
                subtitleUrl = subOpt?.takeIf { it.external && streamReal }
                    ?.let { client.fileUrl(server, it.key) }.orEmpty(),
                audioCodec = displayAudp ?: "",
                startMs = if (resume && kind == ClipKind.FEATURE) ((feature.viewOffset.takeIf { it > 0L }
                    ?: full.viewOffset) - 5_000L).coerceAtLeast(0L) else 0L,
                sourceAspect =
                    if (cand != null && cand.width > 0 && cand.height > 0) cand.width.toFloat() / cand.height else 0f,
                closeOnEnd = kind == ClipKind.FEATURE && feature.type == "movie",
                partId = if (kind == ClipKind.FEATURE) MovieFacts.partId(full) else 0L,
                audios = if (kind != ClipKind.FEATURE || !libraryItem) emptyList()
                else MovieFacts.audioStreams(full).map { st ->
                    AudioChoice(
                        id = st.id, label = MovieFacts.audioLabel(st),
                        url = streamFor(subOpt, server, full, clientId, cand, needsScale, targetH, force, scaleHevc, compatOverride, deviceHevc, st.id),
                        current = playAudioStreamId != null && st.id == playAudioStreamId,
                        language = MovieFacts.code(st),
                    )
                },
                frUrl = if (aud != null) streamFor(subOpt, server, full, clientId, cand, needsScale, targetH, force, scaleHevc, compatOverride, deviceHevc, aud.id) else "",
                frCodec = aud?.codec ?: "",
                frStreamId = aud?.id ?: 0,
                subs = subs,
                subStart = subHlsId,
                audioStart = playAudioStreamId ?: 0,
                streamFor = if (kind == ClipKind.FEATURE && libraryItem) { aid, sid ->
                    streamFor(subOpt, server, full, clientId, cand, needsScale, targetH, force, scaleHevc, compatOverride, deviceHevc, aid, sid, sid > 0)
                } else null,
                diag = diag,
            )
        }.getOrNull()
    }
}
