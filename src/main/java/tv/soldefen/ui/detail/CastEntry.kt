package tv.soldefen.ui.detail

import tv.soldefen.plex.model.RoleItem

/** A role paired with whether it is a guest role. */
data class CastEntry(
    val role: RoleItem,
    val guest: Boolean,
)
