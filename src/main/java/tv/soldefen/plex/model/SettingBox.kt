package tv.soldefen.plex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The capitalised JSON key is kept by @SerialName; an absent key yields an empty list.
 */
@Serializable
data class SettingBox(
    @SerialName("Setting") val setting: List<ServerSetting> = emptyList(),
)
