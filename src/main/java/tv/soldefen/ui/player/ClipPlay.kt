/*
 * Bundles the URL, label, kind and rating key of one clip with optional audio, subtitle, stream
 * and start settings into one immutable value.
 */
package tv.soldefen.ui.player

import tv.soldefen.plex.preroll.ClipKind

/**
 * Only the first five fields are required; the rest default to empty strings, zero, false, empty
 * lists, "off" for textMode, or a null streamFor function.
 */
internal data class ClipPlay(
    val url: String, val label: String, val kind: ClipKind, val ratingKey: String, val info: String,
    val audioLanguage: String = "", val textLanguage: String = "", val textMode: String = "off",
    val direct: Boolean = false, val fileResolution: String = "", val subtitleCodec: String = "", val subtitleUrl: String = "",
    val audioCodec: String = "", val startMs: Long = 0L, val sourceAspect: Float = 0f, val closeOnEnd: Boolean = false,
    val frUrl: String = "", val audios: List<AudioChoice> = emptyList(), val frStreamId: Int = 0, val frCodec: String = "",
    val partId: Long = 0L, val subs: List<SubChoice> = emptyList(), val subStart: Int = 0, val audioStart: Int = 0,
    val streamFor: ((Int?, Int?) -> String?)? = null,
    val diag: String = "", val expectAudio: String = "",
)
