package tv.soldefen.plex.preroll

data class PrerollSpec(
    val raw: String,
    val mode: PrerollMode,
    val stages: List<PrerollStage>,
)
