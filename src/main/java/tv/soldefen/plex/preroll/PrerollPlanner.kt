/*
 * Turns the pre-roll preference text into a spec, picks concrete sources from it and lays them out
 * ahead of trailers and the feature. parse runs first, select relies on the non-empty stages parse
 * guarantees, and queue takes select's output. audience and allowed separately decide whether any
 * bonus clip may play for a title. The object keeps no state; only the default picker in select
 * draws from the shared Random.
 */
package tv.soldefen.plex.preroll

import kotlin.random.Random

/** Plex pre-roll planning: parsing the preference, picking clips and building the play queue. */
object PrerollPlanner {
    const val PREF_AUDIENCE = "CinemaTrailersType"
    const val PREF_ID = "CinemaTrailersPrerollID"

    /**
     * Only "1", "yes" or "true", in any case and with surrounding spaces, mean UNWATCHED; null or
     * any other text falls back to ALL.
     */
    fun audience(raw: String?): PrerollAudience = when (raw?.trim()?.lowercase()) {
        "1", "yes", "true" -> PrerollAudience.UNWATCHED
        else -> PrerollAudience.ALL
    }

    /** True for path-like sources; empty and all-digit (item id) sources are not local files. */
    fun isLocalFile(source: String): Boolean {
        val s = source.trim()
        if (s.isEmpty() || s.all { it.isDigit() }) return false
        // A slash or backslash anywhere counts, so "a/b" or "C:\x" is treated as local.
        if (s.startsWith("/") || s.startsWith("\\\\") || s.contains('\\') || s.contains('/') || s.contains(":/")) {
            return true
        }
        return false
    }

    /** A resumed title suppresses every bonus clip. */
    fun allowed(audience: PrerollAudience, viewCount: Int, viewOffsetMs: Long): Boolean {
        if (viewOffsetMs > 0L) return false
        // With UNWATCHED, a title seen once (viewCount 1) gets no clip; ALL ignores viewCount.
        return audience != PrerollAudience.UNWATCHED || viewCount <= 0
    }

    fun parse(raw: String?): PrerollSpec? {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return null
        val hasComma = ',' in s
        val hasSemicolon = ';' in s
        // Both separators mean STAGED: "a;b,c" becomes stages [a, b] and [c].
        val mode = when {
            hasComma && hasSemicolon -> PrerollMode.STAGED
            hasSemicolon -> PrerollMode.RANDOM
            else -> PrerollMode.SEQUENTIAL
        }
        val stages = when (mode) {
            PrerollMode.STAGED -> s.split(',').map {
                PrerollStage(it.split(';').map(String::trim).filter(String::isNotEmpty))
            }
            PrerollMode.RANDOM -> listOf(
                PrerollStage(s.split(';').map(String::trim).filter(String::isNotEmpty)),
            )
            PrerollMode.SEQUENTIAL -> s.split(',')
                .map(String::trim)
                .filter(String::isNotEmpty)
                .map { PrerollStage(listOf(it)) }
        }.filter { it.candidates.isNotEmpty() }
        if (stages.isEmpty()) return null
        return PrerollSpec(s, mode, stages)
    }

    fun select(
        spec: PrerollSpec,
        random: (Int) -> Int = { bound -> if (bound <= 1) 0 else Random.nextInt(bound) },
    ): List<String> = when (spec.mode) {
        // Each SEQUENTIAL stage holds one candidate, so all of them play in order.
        PrerollMode.SEQUENTIAL -> spec.stages.map { it.candidates.first() }
        PrerollMode.RANDOM -> {
            val candidates = spec.stages.first().candidates
            listOf(candidates[random(candidates.size)])
        }
        PrerollMode.STAGED -> spec.stages.map { stage ->
            stage.candidates[random(stage.candidates.size)]
        }
    }

    fun queue(
        preroll: List<String>,
        trailers: List<String>,
        featureId: String,
        trailerCount: Int,
    ): List<PlaybackClip> = buildList {
        preroll.forEachIndexed { index, id ->
            add(PlaybackClip(id, "Bonus ${index + 1}", ClipKind.PREROLL))
        }
        // A negative trailerCount plays no trailers; a count above the list size plays them all.
        trailers.take(trailerCount.coerceAtLeast(0)).forEachIndexed { index, id ->
            add(PlaybackClip(id, "Bande-annonce ${index + 1}", ClipKind.TRAILER))
        }
        // The feature is always added last, after pre-rolls and trailers numbered from 1.
        add(PlaybackClip(featureId, "Film", ClipKind.FEATURE))
    }
}
