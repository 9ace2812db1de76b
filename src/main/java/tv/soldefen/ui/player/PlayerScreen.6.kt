package tv.soldefen.ui.player

import java.net.URI

/**
 * Sonde la chaîne maître → liste → segment d'un flux et résume, pour chaque maillon
 * atteint, le code HTTP et la latence ; s'arrête au premier maillon en erreur ou sans lien.
 */
private fun probeStream(uri: String): String {
    return try {
        val (code, ms, body) = probeStreamFetch(uri)
        val line = StringBuilder("maître HTTP $code en $ms ms")
        // Any code from 200 to 399 counts as reachable, so a redirect still continues the chain.
        if (code !in 200..399) return line.append(probeStreamReason(body)).toString()
        val child = probeStreamFirstEntry(body) ?: return line.append(" · aucune liste annoncée").toString()
        // A relative entry resolves against the master URI, and an absolute one replaces it.
        val listUrl = URI(uri).resolve(child).toString()
        val (code2, ms2, body2) = probeStreamFetch(listUrl)
        line.append(" · liste HTTP $code2 en $ms2 ms")
        if (code2 !in 200..399) return line.append(probeStreamReason(body2)).toString()
        val segment = probeStreamFirstEntry(body2) ?: return line.append(" · aucun segment annoncé").toString()
        // Segment paths are relative to the list, so they resolve against listUrl, not the master
        // URI.
        val segmentUrl = URI(listUrl).resolve(segment).toString()
        val (code3, ms3, body3) = probeStreamFetch(segmentUrl)
        line.append(" · segment HTTP $code3 en $ms3 ms")
        if (code3 !in 200..399) line.append(probeStreamReason(body3))
        line.toString()
    } catch (e: Exception) {
        "ÉCHEC ${e.javaClass.simpleName} ${(e.message ?: "").take(80)}"
    }
}
