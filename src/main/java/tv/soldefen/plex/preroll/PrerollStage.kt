package tv.soldefen.plex.preroll

data class PrerollStage(val candidates: List<String>)
