package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

/** A library section. */
@Serializable
data class LibrarySection(
    val key: String = "",
    val title: String = "",
    val type: String = "",
    val agent: String = "",
    val scanner: String = "",
) {
    /** Whether this is a "Personal Media" / local-folder library. */
    val personal: Boolean
        get() = type == "movie" && (
            agent.endsWith("agents.none") ||
            scanner.contains("Video Files", ignoreCase = true) ||
            scanner.contains("Personal Media", ignoreCase = true)
        )
}
