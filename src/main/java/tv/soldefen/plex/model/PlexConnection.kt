package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

/** One address of a resource; defaults let absent keys decode. */
@Serializable
data class PlexConnection(
    val uri: String = "",
    val local: Boolean = false,
    val relay: Boolean = false,
)
