package tv.soldefen.ui.player

/**
 * Suspend wrapper so coroutine callers can await probeStream directly.
 */
internal suspend fun probeStreamAsync(uri: String): String = probeStream(uri)
