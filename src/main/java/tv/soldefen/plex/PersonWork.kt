package tv.soldefen.plex

data class PersonWork(
    val title: String,
    val year: Int,
    // Candidate image URLs for the tile.
    val images: List<String>,
)
