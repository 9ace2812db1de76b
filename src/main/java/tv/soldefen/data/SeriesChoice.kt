package tv.soldefen.data

/**
 * Per-show remembered language: the audio and subtitle tracks picked for a show,
 * persisted per Plex show key, independent of the global defaults.
 */
data class SeriesChoice(val audio: String, val subtitleLanguage: String, val subtitleForced: Boolean)
