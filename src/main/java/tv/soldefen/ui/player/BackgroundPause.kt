/*
 * Holds one shared, replaceable callback; null means none is set.
 */
package tv.soldefen.ui.player

object BackgroundPause {
    @Volatile
    var action: (() -> Unit)? = null
}
