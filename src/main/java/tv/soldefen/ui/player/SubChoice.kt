package tv.soldefen.ui.player

/** Un sous-titre proposé dans les menus, identifié de façon stable (stream Plex). */
data class SubChoice(
    val id: Int,
    val label: String,
    val language: String,
    val forced: Boolean,
    val codec: String,
    val external: Boolean,
    val url: String = "", // URL du sous-titre externe, vide par défaut
)
