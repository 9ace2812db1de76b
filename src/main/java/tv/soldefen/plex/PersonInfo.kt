package tv.soldefen.plex

// A person's bio plus a sample of their works.
data class PersonInfo(
    val bio: String = "",
    val works: List<PersonWork> = emptyList(),
    val worksInLibrary: Boolean = false,
)
