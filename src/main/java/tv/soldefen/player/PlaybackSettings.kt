package tv.soldefen.player

/**
 * Playback settings and compatibility list.
 */
data class PlaybackSettings(
    val uiLanguage: String = "fr",
    val audioLanguage: String = "fr",
    val subtitleLanguage: String = "off",
    val aspect: AspectMode = AspectMode.AUTO,
    val engine: Engine = Engine.TV,
    val player: PlayerKind = PlayerKind.EXO,
    val trailerCount: Int = 0,
    val compatMode: String = "auto",
    // Shared global compatibility flag.
    val compat: Boolean = false,
    val mpvMode: String = "light",
    val formatFix: Boolean = true,
    // Compatibility list.
    val compatTitles: Set<String> = emptySet(),
)
