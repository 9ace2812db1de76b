package tv.soldefen.common

/**
 * Module lock: a locked module must not be modified until its id is removed
 * from `tools/locks.json`.
 */
object ModuleLock {

    const val SHELL = "shell"
    const val LIBRARY = "library"
    const val AUTH = "auth"
    const val SETTINGS = "settings"
    const val PLAYERS = "players"
    const val PLAYER = "player"
    const val PLAYBACK = "playback"
    const val PREROLL = "preroll"

    /** Default locked modules. */
    val locked: Set<String> = setOf(PLAYBACK, PLAYERS)

    /**
     * Throws IllegalStateException through check() when the id is in locked. With the defaults,
     * PLAYBACK and PLAYERS fail here and the others pass.
     */
    fun ensure(id: String) {
        check(id !in locked) {
            "Module '$id' verrouillé. Retirez-le de tools/locks.json avant de le modifier."
        }
    }
}
