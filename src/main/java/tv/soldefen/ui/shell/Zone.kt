package tv.soldefen.ui.shell

/** The focus zones of the shell. */
enum class Zone { Rail, Content }
