package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

/** Wrapper around a `{"MediaContainer": {...}}` payload. */
@Serializable
data class Wrapped<T>(
    val MediaContainer: T? = null,
)
