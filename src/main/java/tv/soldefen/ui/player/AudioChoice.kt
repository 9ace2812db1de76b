package tv.soldefen.ui.player

/** Une ligne du sélecteur audio. */
data class AudioChoice(
    val id: Int,
    val label: String,
    val url: String,
    val current: Boolean = false,
    val language: String = "",
)
