/*
 * Immutable snapshot of a pending change, with the prior url, selections and start time.
 */
package tv.soldefen.ui.player

internal class PendingChange(val index: Int, val what: String, val wantLang: String, val position: Long, val
prevUrl: String, val prevAudio: Int?, val prevSub: Int?, val prevBurn: Int?, val startedAt: Long)
