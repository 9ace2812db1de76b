/*
 * Turns a Plex Metadata item's media, parts and streams into display strings and selection values
 * for a detail screen. Language handling runs through code(), which normalises each stream to a
 * two-letter code; that code feeds the audio labels, the default audio pick and the subtitle
 * options. Resolution handling runs through rank(), which turns a token into a number of lines;
 * that number drives the native resolution, the choice lists, media selection and the downscale
 * check. streams() reads every media, while the stream-level picks go through bestMedia(), the
 * highest-ranked media. The object keeps no mutable state, only the fixed name table and priority
 * list.
 */
package tv.soldefen.ui.detail

import kotlin.math.abs
import kotlin.math.roundToInt
import tv.soldefen.plex.model.MediaInfo
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.StreamInfo

/** Pure helpers to turn a Plex item's raw streams/media into UI facts. */
object MovieFacts {

    /** Long language name or ISO 639-2 code → ISO 639-1 code. */
    private val names = mapOf(
        "français" to "fr", "french" to "fr", "fra" to "fr", "fre" to "fr",
        "anglais" to "en", "english" to "en", "eng" to "en",
        "espagnol" to "es", "spanish" to "es", "español" to "es", "spa" to "es",
        "allemand" to "de", "german" to "de", "deutsch" to "de", "ger" to "de", "deu" to "de",
        "italien" to "it", "italian" to "it", "italiano" to "it", "ita" to "it",
        "portugais" to "pt", "portuguese" to "pt", "por" to "pt",
        "japonais" to "ja", "japanese" to "ja", "jpn" to "ja",
        "russe" to "ru", "russian" to "ru",
        "chinois" to "zh", "chinese" to "zh",
        "coréen" to "ko", "coreen" to "ko", "korean" to "ko",
        "néerlandais" to "nl", "neerlandais" to "nl", "dutch" to "nl",
        "polonais" to "pl", "polish" to "pl",
        "arabe" to "ar", "arabic" to "ar",
    )

    /**
     * Sets the display order used by order() and the extra prefixes that code() accepts. Codes
     * outside this list sort after it.
     */
    private val priority = listOf("fr", "en", "es", "de", "it", "pt")

    /** Normalise une piste (languageCode ISO ou nom long) en code ISO 639-1. */
    fun code(stream: StreamInfo): String {
        val direct = stream.languageTag.ifBlank { stream.languageCode }.trim()
        val long = direct.ifBlank { stream.language }.trim()

        // The map values are all two letters, so this branch in effect returns only for inputs
        // that are already a two-letter known code, such as "EN", which gives "en".
        if (long.length in 2..3 && long.all { it.isLetter() } &&
            long.lowercase() in names.values) return long.take(2).lowercase()

        names[long.lowercase()]?.let { return it }

        // Fall back to the first two letters when they form a known code.
        if (long.length >= 2 && long[0].isLetter() && long[1].isLetter()) {
            val dash = long.take(2).lowercase()
            if (dash in names.values || dash in priority) return dash
        }

        // Reached only when the first two letters are not a known code. It maps a tag whose part
        // before '-' is a listed name.
        names[long.lowercase().substringBefore('-')]?.let { return it }
        // Last resort: the result may be any letter pair, or shorter, or empty for a blank input.
        // Callers that need a real code filter on length 2.
        return long.take(2).lowercase().filter { it.isLetter() }
    }

    /** Audio streams for the given movie. */
    fun audios(movie: Metadata): List<StreamInfo> = streams(movie, STREAM_AUDIO)

    /** Subtitle streams for the given movie. */
    fun subtitles(movie: Metadata): List<StreamInfo> = streams(movie, STREAM_SUBTITLE)

    /** Top audio language codes, uppercased, at most `limit`. */
    fun languageLabels(movie: Metadata, limit: Int = 4): List<String> {
        // Codes are drawn from every media and de-duplicated, so a language counts once however
        // many tracks carry it.
        val codes = audios(movie).map(::code).filter { it.length == 2 }.distinct()
        return order(codes).take(limit).map { it.uppercase() }
    }

    /** Best default audio code (ISO) given a desired preference. */
    fun defaultAudio(movie: Metadata, preferred: String = ""): String {
        // available comes from audioChoicesLabeled, so the order is fr, en, then stream order. The
        // fallback chain is an explicit preference that is available, then for "original" the
        // first stream whose code is available, then fr, en, the first available, or "". For
        // example, with available [fr, en, ja], "original" and a first stream in Japanese, the
        // result is "ja".
        val available = audioChoicesLabeled(movie).map { it.first }
        val detected = audios(movie).map(::code).firstOrNull { it in available }
        val wanted = preferred.takeIf { it.isNotBlank() && it != "original" && it in available }
            ?: detected?.takeIf { preferred == "original" }
            ?: "fr".takeIf { it in available }
            ?: "en".takeIf { it in available }
            ?: available.firstOrNull().orEmpty()
        return wanted
    }

    /** Subtitle stream matching language+forced, or "off". */
    fun subtitleMatch(movie: Metadata, language: String, forced: Boolean): String {
        // A blank language means no subtitles. Otherwise an exact forced match wins, then a
        // non-forced track of that language. A forced request with only normal tracks falls back
        // to normal, but a normal request with only forced tracks returns "off".
        if (language.isBlank()) return "off"
        val candidates = subtitleOptions(movie)
            .filter { it.id != "off" && it.language == language }
        return candidates.firstOrNull { it.forced == forced }?.id
            ?: candidates.firstOrNull { !it.forced }?.id
            ?: "off"
    }

    /**
     * Unlike subtitleMatch, this falls back to a forced track when no normal one exists for the
     * language.
     */
    fun defaultSubtitle(movie: Metadata, preferred: String): String {
        if (preferred.isBlank() || preferred == "off") return "off"
        return subtitleOptions(movie)
            .filter { it.id != "off" && it.language == preferred }
            .let { it.firstOrNull { option -> !option.forced } ?: it.firstOrNull() }
            ?.id ?: "off"
    }

    /**
     * An unknown code is shown uppercased, and an empty code gives "", which subtitleOptions
     * replaces with a title.
     */
    fun languageName(code: String): String = when (code) {
        "fr" -> "Français"; "en" -> "Anglais"; "es" -> "Espagnol"; "de" -> "Allemand"
        "it" -> "Italien"; "pt" -> "Portugais"; "ja" -> "Japonais"; "ru" -> "Russe"
        "zh" -> "Chinois"; "ko" -> "Coréen"; "nl" -> "Néerlandais"; "pl" -> "Polonais"
        "ar" -> "Arabe"; else -> code.uppercase()
    }

    /** Sensible best available resolution for a movie. */
    fun nativeResolution(movie: Metadata): String =
        movie.media
            .map { it.videoResolution }
            .filter { it.isNotBlank() }
            .maxByOrNull { rank(it) }
            ?: "1080"

    /** Choice pairs: native first, then up to two lower steps. */
    fun resolutionChoices(movie: Metadata): List<Pair<String, String>> {
        // With no usable media, nativeResolution falls back to "1080", so the choices become
        // native, 720 and 480.
        val native = nativeResolution(movie)
        val nativeRank = rank(native)
        // Example: a native "4k" ranks 2160, so the choices are [native→4K, 1080→1080p, 720→720p].
        // A native of "576" ranks 480 and leaves only the native entry.
        val lowerSteps = listOf(2160, 1080, 720, 480)
            .filter { it < nativeRank }
            .take(2)
            .map { resolution -> resolution.toString() to prettyResolution(resolution.toString()) }
        return listOf("native" to prettyResolution(native)) + lowerSteps
    }

    fun audioChoicesLabeled(movie: Metadata): List<Pair<String, String>> {
        val codes = audios(movie)
            .map(::code)
            .filter { it.length == 2 }
            .distinct()
        // French and English are pulled to the front, and the other codes keep stream order.
        // defaultAudio reads its available list from here.
        val preferred = listOfNotNull(codes.firstOrNull { it == "fr" }, codes.firstOrNull { it == "en" })
        val ordered = preferred + codes.filterNot { it == "fr" || it == "en" }
        return ordered.map { it to languageName(it) }
    }

    /** Named subtitle choices, preserving Plex stream identity. `Sans` is always first. */
    fun subtitleOptions(movie: Metadata): List<SubtitleOption> {
        val rawOptions = subtitles(movie).map { stream ->
            val code = code(stream)
            // languageName is blank only for an empty code. The stream title is used next, then a
            // generic label.
            val baseLabel = languageName(code).ifBlank { stream.displayTitle.ifBlank { "Sous-titre" } }
            SubtitleOption(
                id = stream.id.toString(),
                label = "$baseLabel · ${if (stream.forced) "forcé" else "normal"}",
                language = code,
                forced = stream.forced,
                codec = stream.codec,
                external = external(stream),
                key = stream.key,
            )
        }
        // Labels that occur more than once get the uppercased codec appended, for example "Anglais
        // · normal · SRT" and "Anglais · normal · PGS", when a codec is present.
        val counts = rawOptions.groupingBy { it.label }.eachCount()
        val options = rawOptions.map { option ->
            if ((counts[option.label] ?: 0) > 1 && option.codec.isNotBlank()) {
                option.copy(label = "${option.label} · ${option.codec.uppercase()}")
            } else {
                option
            }
        }
        // The "off" sentinel has an empty language, which is why the lookups filter on id !=
        // "off".
        return listOf(SubtitleOption("off", "Sans", "", false, "", false, "")) + options
    }

    /**
     * One subtitle choice. id is the stream id as text, or "off". language is the output of
     * code().
     */
    data class SubtitleOption(
        val id: String,
        val label: String,
        val language: String,
        val forced: Boolean,
        val codec: String,
        val external: Boolean,
        val key: String,
    )

    /** Whether a subtitle stream is external. */
    fun external(stream: StreamInfo): Boolean {
        /**
         * A title mentioning "external" is enough on its own. Otherwise three conditions must all
         * hold: a text subtitle codec, a key under /library/streams/ and a negative index.
         */
        val title = stream.extendedDisplayTitle.ifBlank { stream.displayTitle }
        if (title.contains("external", ignoreCase = true)) return true
        return stream.codec.lowercase() in setOf("srt", "ass", "ssa", "vtt", "subrip") &&
            stream.key.startsWith("/library/streams/") && stream.index < 0
    }

    /**
     * Returns null for a blank token, "native", or a token that ranks 0. For example, "4k" gives
     * 2160.
     */
    fun targetHeight(resolution: String): Int? =
        resolution.takeIf { it.isNotBlank() && it != "native" }
            ?.let(::rank)
            ?.takeIf { it > 0 }

    /** Available resolution tokens, best → lowest. */
    fun resolutions(movie: Metadata): List<String> =
        movie.media.map { it.videoResolution }.filter { it.isNotBlank() }.distinct()
            .sortedByDescending { rank(it) }.ifEmpty { listOf("1080") }

    fun prettyResolution(raw: String): String = when (raw.lowercase()) {
        "2160", "4k", "uhd" -> "4K"
        "1080" -> "1080p"
        "720" -> "720p"
        "480", "576", "sd" -> "SD"
        else -> raw.uppercase()
    }

    /**
     * Truncates to whole minutes. For example, 5_430_000 ms is 90 minutes, which gives "1 h 30
     * min", and 59_999 ms gives "0 min".
     */
    fun duration(ms: Long): String {
        if (ms <= 0) return ""
        val minutes = (ms / 60_000).toInt()
        val h = minutes / 60
        val m = minutes % 60
        return if (h > 0) "$h h $m min" else "$m min"
    }

    fun genres(movie: Metadata): String = movie.genre.map { it.tag }.filter { it.isNotBlank() }.joinToString(" · ")

    fun imdb(movie: Metadata): String {
        // Uses the first rating whose image mentions imdb and whose value is positive. Otherwise
        // it uses movie.rating when ratingImage mentions imdb or the rating is positive.
        val direct = movie.ratings.firstOrNull { it.image.contains("imdb", ignoreCase = true) }?.value?.takeIf { it > 0f }
            ?: movie.rating.takeIf { movie.ratingImage.contains("imdb", ignoreCase = true) || movie.rating > 0f }
        return direct?.takeIf { it > 0f }?.let { "IMDb ${formatScore(it)}" } ?: "IMDb —"
    }

    fun audience(movie: Metadata): String =
        movie.audienceRating.takeIf { it > 0f }?.let { "Utilisateurs ${formatScore(it)}" } ?: "Utilisateurs —"

    fun stars(movie: Metadata): String {
        // userRating is halved to five stars. For example, 7 gives 3.5, which roundToInt rounds up
        // to 4, giving "★★★★☆".
        val filled = (movie.userRating / 2f).roundToInt().coerceIn(0, 5)
        return "★".repeat(filled) + "☆".repeat(5 - filled)
    }

    /**
     * Picks the media with the lowest mediaScore. On a tie the first media in the list wins.
     */
    fun mediaFor(movie: Metadata, resolution: String): MediaInfo? =
        if (movie.media.isEmpty()) null else movie.media.minByOrNull { mediaScore(it, resolution) }

    fun mediaIndex(movie: Metadata, resolution: String): Int =
        mediaFor(movie, resolution)?.let { movie.media.indexOf(it) }?.takeIf { it >= 0 } ?: 0

    /** True when the chosen quality requires a transcoder downscale. */
    fun downscale(movie: Metadata, resolution: String): Boolean {
        // True only when the requested rank is positive and below the chosen media's rank. For
        // example, "720" against a single 1080 media gives true.
        val native = mediaFor(movie, resolution)?.videoResolution ?: ""
        return rank(resolution) in 1 until rank(native)
    }

    /** Chosen audio stream id for the part matching `language`. */
    fun audioStreamId(movie: Metadata, language: String): Int? = chosenAudio(movie, language)?.id

    /** Original codec of the chosen audio stream. */
    fun audioCodec(movie: Metadata, language: String): String? = chosenAudio(movie, language)?.codec

    /**
     * Searches all parts of bestMedia. For French it falls back to a title scan, then prefers a
     * selected match, then any match, then the first audio stream. The result is null only when
     * bestMedia has no audio.
     */
    private fun chosenAudio(movie: Metadata, language: String): StreamInfo? {
        val audio = bestMedia(movie)?.part?.flatMap { it.stream }
            ?.filter { it.streamType == STREAM_AUDIO }.orEmpty()
        val matches = audio.filter { code(it) == language }
        if (matches.isEmpty() && language == "fr") frenchStream(movie)?.let { return it }
        return matches.firstOrNull { it.selected } ?: matches.firstOrNull() ?: audio.firstOrNull()
    }

    /** French audio stream of the best media, if any. */
    fun frenchStream(movie: Metadata): StreamInfo? {
        // Matches on the normalised code first. Only when nothing matches does it scan the titles
        // for French wording or "(fr".
        val audio = bestMedia(movie)?.part?.flatMap { it.stream }?.filter { it.streamType == STREAM_AUDIO }.orEmpty()
        val byCode = audio.filter { code(it) == "fr" }
        if (byCode.isNotEmpty()) return pick(byCode)
        val byTitle = audio.filter {
            val t = (it.displayTitle + " " + it.extendedDisplayTitle).lowercase()
            "français" in t || "francais" in t || "french" in t || "(fr" in t
        }
        return pick(byTitle)
    }

    /**
     * Prefers the track the server marks as selected, else the one with the most channels. Ties
     * keep the first, and an empty list gives null.
     */
    private fun pick(list: List<StreamInfo>): StreamInfo? =
        list.firstOrNull { it.selected } ?: list.maxByOrNull { it.channels }

    /**
     * Reads only the first part of bestMedia, whereas chosenAudio flattens all parts.
     */
    fun audioStreams(movie: Metadata): List<StreamInfo> {
        return bestMedia(movie)?.part?.firstOrNull()?.stream.orEmpty()
            .filter { it.streamType == STREAM_AUDIO }
    }

    /** Human audio label: language · codec · canaux. */
    fun audioLabel(stream: StreamInfo): String {
        // Without a two-letter code, uses the title before " (" or "Piste <index>". For example,
        // French EAC3 with 6 channels gives "Français · E-AC3 5.1".
        val lang = code(stream).takeIf { it.length == 2 }?.let { languageName(it) }
            ?: stream.displayTitle.substringBefore(" (").ifBlank { "Piste ${stream.index}" }
        val codec = when (stream.codec.lowercase()) {
            "eac3" -> "E-AC3"; "dts", "dca" -> "DTS"
            "truehd" -> "TrueHD"; "dtshd", "dts-hd" -> "DTS-HD"
            else -> stream.codec.uppercase()
        }
        val ch = when (stream.channels) { 0 -> ""; 1 -> "mono"; 2 -> "2.0"
            6 -> "5.1"; 8 -> "7.1"; else -> "${stream.channels} canaux" }
        val tech = listOf(codec, ch).filter { it.isNotBlank() }.joinToString(" ")
        return listOf(lang, tech).filter { it.isNotBlank() }.joinToString(" · ")
    }

    /**
     * Returns 0L when there is no media or part.
     */
    fun partId(movie: Metadata): Long =
        bestMedia(movie)?.part?.firstOrNull()?.id ?: 0L

    fun subtitleOption(movie: Metadata, id: String): SubtitleOption? =
        subtitleOptions(movie).firstOrNull { it.id == id && it.id != "off" }

    /**
     * Highest rank wins. Ties keep the first media, and an empty media list gives null.
     */
    fun bestMedia(movie: Metadata): MediaInfo? =
        movie.media.maxByOrNull { rank(it.videoResolution) }

    private fun streams(movie: Metadata, type: Int): List<StreamInfo> =
        movie.media.flatMap { it.part.flatMap { part -> part.stream } }
            .filter { it.streamType == type }

    private fun order(codes: List<String>): List<String> {
        // Sorts by priority index, with unlisted codes given 50 so they come after, then
        // alphabetically. For example, [ja, en, fr] becomes [fr, en, ja].
        return codes.sortedWith(compareBy({ priority.indexOf(it).let { i -> if (i < 0) 50 else i } }, { it }))
    }

    /**
     * Named tokens map to fixed heights. Anything else uses its digits, so "1440p" gives 1440 and
     * a token with no digits gives 0.
     */
    internal fun rank(raw: String): Int = when (raw.lowercase()) {
        "4k", "2160", "uhd" -> 2160
        "1080" -> 1080
        "720" -> 720
        "480", "576", "sd" -> 480
        else -> raw.filter { it.isDigit() }.toIntOrNull() ?: 0
    }

    /**
     * An exact match scores 0, otherwise the distance plus one. For example, preferring "1080"
     * with media at 2160 and 720 scores 1081 and 361, so 720 is picked.
     */
    private fun mediaScore(media: MediaInfo, preferred: String): Int {
        val distance = abs(rank(media.videoResolution) - rank(preferred))
        return if (distance == 0) 0 else distance + 1
    }

    /**
     * Rounds to one decimal and drops a trailing ".0". For example, 8.04 gives "8" and 7.25 gives
     * "7.3".
     */
    private fun formatScore(value: Float): String =
        if ((value * 10).roundToInt() / 10f % 1f == 0f) ((value * 10).roundToInt() / 10f).toInt().toString()
        else ((value * 10).roundToInt() / 10f).toString()

    /**
     * Compared against StreamInfo.streamType in streams() and in the bestMedia-based lookups.
     */
    private const val STREAM_AUDIO = 2
    private const val STREAM_SUBTITLE = 3
}
