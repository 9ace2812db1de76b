/*
 * Wraps the library sections listed under the "Directory" key.
 */
package tv.soldefen.plex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing "Directory" key decodes to an empty list.
 */
@Serializable
data class DirectoryBox(@SerialName("Directory") val directory: List<LibrarySection> = emptyList())
