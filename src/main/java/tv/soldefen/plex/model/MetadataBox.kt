/*
 * Wraps a serializable list of metadata entries.
 */
package tv.soldefen.plex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The list is read from the "Metadata" key and is empty when that key is absent.
 */
@Serializable
data class MetadataBox(@SerialName("Metadata") val metadata: List<Metadata> = emptyList())
