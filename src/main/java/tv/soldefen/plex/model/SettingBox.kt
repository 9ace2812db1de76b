package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

/**
 * Capitalized property name is the serialized key; an absent key yields an empty list.
 */
@Serializable
data class SettingBox(
    val Setting: List<ServerSetting> = emptyList(),
)
