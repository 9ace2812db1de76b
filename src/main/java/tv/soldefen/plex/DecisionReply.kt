package tv.soldefen.plex

/** Parses a /video/:/transcode/universal/decision reply for the HLS transcode key.
 *
 * Matches both the JSON (`"key":"..."`) and XML (`key="..."`) forms and returns the
 * first /video/:/transcode/... key that isn't a `file:` path. */
object DecisionReply {
    fun transcodeKey(raw: String): String? {
        val pat = Regex("""key(?:"\s*:\s*"|\s*=\s*")(/video/:/transcode/[^"\\<]+)""")
        return pat.findAll(raw)
            .map { it.groupValues[1].replace("\\/", "/") }
            .firstOrNull { !it.startsWith("file:") && "file://" !in it }
    }
}
