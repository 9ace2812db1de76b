package tv.soldefen.plex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Wrapper around a `{"MediaContainer": {...}}` payload. */
@Serializable
data class Wrapped<T>(
    @SerialName("MediaContainer") val mediaContainer: T? = null,
)
