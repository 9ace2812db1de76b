package tv.soldefen

/** Resolution, audio and subtitle picked for an episode. */
internal data class EpisodeChoice(val resolution: String, val audio: String, val subtitleId: String)
