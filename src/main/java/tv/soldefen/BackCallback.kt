package tv.soldefen

import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.MutableState

/** Relaie le geste Retour Android vers l'action Retour courante. */
class BackCallback internal constructor(
    private val backAction: MutableState<() -> Unit>,
) : OnBackPressedCallback(false) {
    /**
     * Reads the state at each press, so a replaced action applies without re-registering.
     */
    override fun handleOnBackPressed() { backAction.value.invoke() }
}
