package tv.soldefen.ui.player

import androidx.compose.runtime.DisposableEffectResult

/**
 * Effet de retour arrière du lecteur : retire le gestionnaire de retour enregistré lorsque l'effet
 * est libéré.
 * @param onRegisterBack enregistre le gestionnaire de retour ; null le retire
 */
internal class PlayerBackEffect(private val onRegisterBack: ((() -> Unit)?) -> Unit) : DisposableEffectResult {

    /**
     * Null clears the handler, so back presses no longer reach this disposed player.
     */
    override fun dispose() {
        // Retire le gestionnaire de retour du lecteur.
        onRegisterBack(null)
    }
}
