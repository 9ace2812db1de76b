package tv.soldefen.plex

/** Extracts the value of a server preference for the given `id` from a raw response body,
 * trying an attribute form (`value="..."`) first and then a JSON form (`"value":"..."`). */
object PrefValue {
    fun extract(raw: String, id: String): String? {
        val esc = Regex.escape(id)
        // Attribute form: value="..." inside the block matched for the id.
        Regex("$esc", RegexOption.IGNORE_CASE).find(raw)?.groupValues?.get(1)
            ?.let { tag -> Regex("""\bvalue\s*=\s*"([^"]*)"""").find(tag)?.groupValues?.get(1) }
            ?.takeIf { it.isNotEmpty() }
            ?.let { return it.replace("&amp;", "&").replace("&quot;", "\"") }
        // JSON form: the first quoted "value" within 8000 chars after the id.
        val m = Regex("""$esc"""", RegexOption.IGNORE_CASE).find(raw) ?: return null
        val tail = raw.substring(m.range.first, minOf(raw.length, m.range.last + 8000))
        return Regex(""""value"\s*:\s*"((?:\\.|[^"\\])*)"""").find(tail)?.groupValues?.get(1)
            ?.replace("\\/", "/")?.replace("\\\\", "\\")?.replace("\\\"", "\"")
    }
}
