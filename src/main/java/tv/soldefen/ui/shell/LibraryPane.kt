package tv.soldefen.ui.shell

/**
 * Les trois panneaux du shell.
 */
enum class LibraryPane { NEWS, LIBRARY, COLLECTIONS }
