package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

/** Kütüphane bölümü. */
@Serializable
data class LibrarySection(
    val key: String = "",
    val title: String = "",
    val type: String = "",
    val agent: String = "",
    val scanner: String = "",
) {
    /** Bu bir "Kişisel Medya"/yerel klasör kütüphanesi mi? */
    val personal: Boolean
        get() = type == "movie" && (
            agent.endsWith("agents.none") ||
            scanner.contains("Video Files", ignoreCase = true) ||
            scanner.contains("Personal Media", ignoreCase = true)
        )
}
