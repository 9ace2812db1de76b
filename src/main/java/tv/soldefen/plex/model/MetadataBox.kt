package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

/**
 * A missing Metadata key decodes as an empty list, not an error.
 */
@Serializable
data class MetadataBox(val Metadata: List<Metadata> = emptyList())
