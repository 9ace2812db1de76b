package tv.soldefen.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

// Convertit les touches télécommande (DPad) en actions lecture, et gère les menus audio et sous-titres
internal class PlayerScreenKeyHandler(
    private val clips: List<ClipPlay>,
    private val player: ExoPlayer,
    private val shown: MutableState<Boolean>,
    private val onExit: () -> Unit,
    private val swallowOkUp: MutableState<Boolean>,
    private val audioMenu: MutableState<Boolean>,
    private val menuIndex: MutableIntState,
    private val reloadedUrl: Map<Int, String>,
    private val frInStream: Set<Int>,
    private val pickedAudio: Map<Int, Int>,
    private val onAudioChosen: (ClipPlay) -> Unit,
    private val audioTag: MutableState<String>,
    private val notice: MutableState<String>,
    private val pickedSub: Map<Int, Int>,
    private val burnedSub: Map<Int, Int>,
    private val scope: CoroutineScope,
    private val lastChange: MutableState<String>,
    private val switching: MutableState<Boolean>,
    private val onReload: suspend (ClipPlay, Int, Int, position: Long, title: String) -> Boolean,
    private val onTrackSync: suspend (ClipPlay, Int, title: String) -> Unit,
    private val onSubtitleChosen: suspend (ClipPlay, Int) -> Unit,
    private val selection: IntArray,
    private val pending: MutableState<PendingChange?>,
    private val subMenu: MutableState<Boolean>,
    private val sidecarSub: Map<Int, Int>,
    private val pulse: MutableIntState,
) : (KeyEvent) -> Boolean {

    /**
     * The handler is itself a key callback; returning true consumes the event, false passes it on.
     */
    override fun invoke(keyEvent: KeyEvent): Boolean {
        return this.handleKey(keyEvent)
    }

    private fun handleKey(
        event: KeyEvent
    ): Boolean {
        val isEnter = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
        if (event.type == KeyEventType.KeyUp) {
            // The OK press that revealed the controls sets this flag, and its release is eaten
            // here so it cannot also validate a menu.
            if (isEnter && swallowOkUp.value) {
                swallowOkUp.value = false // consomme l'appui qui a servi à révéler
                return true
            }
            // Menu "Piste audio" ouvert : Entrée valide, Retour ferme.
            if (audioMenu.value) {
                // The choice uses the row reached by the up/down handling on key-down below.
                if (isEnter) chooseAudio(player, clips, reloadedUrl, frInStream, pickedAudio, onAudioChosen, audioMenu, audioTag, notice, pickedSub, burnedSub, scope, lastChange, switching, onReload, onTrackSync, onSubtitleChosen, selection, pending, menuIndex.intValue)
                return true
            }
            // Menu Sous-titres ouvert : Entrée valide, Retour ferme.
            if (subMenu.value) {
                if (isEnter) {
                    subMenu.value = false
                    chooseSub(player, clips, reloadedUrl, pickedSub, sidecarSub, scope, burnedSub, pickedAudio, notice, onSubtitleChosen, selection, lastChange, switching, onReload, onTrackSync, pending, menuIndex.intValue)
                }
                return true
            }
            return false
        }
        // Navigation runs on key-down only; other event types pass through.
        if (event.type != KeyEventType.KeyDown) return false
        // Menu audio ou sous-titres ouvert : touches haut/bas/retour (AUCUN changement de piste).
        if (audioMenu.value || subMenu.value) {
            val clip = clips.getOrNull(player.currentMediaItemIndex)
            // Itemes audio (audioMenu) ou (sous-titres + Désactivé) (subMenu).
            val count = if (audioMenu.value) clip?.audios?.size ?: 0 else (clip?.subs?.size ?: 0) + 1
            when (event.key) {
                Key.DirectionUp -> menuIndex.intValue = (menuIndex.intValue - 1).coerceAtLeast(0)
                Key.DirectionDown -> menuIndex.intValue = (menuIndex.intValue + 1).coerceAtMost((count - 1).coerceAtLeast(0))
                Key.Back, Key.Escape -> { audioMenu.value = false; subMenu.value = false }
                else -> Unit
            }
            // Every key is consumed while a menu is open, so left/right cannot seek behind it.
            return true
        }
        // Premier appui = UNIQUEMENT afficher les Controles (pas "pause").
        // Pendant l'AFFICHAGE : chaque touche RELANCE le timer d'inaction (pulse) sans être consommée.
        return when (event.key) {
            // Retour : ferme les Controles, ou quitte s'ils sont masqués.
            Key.Back, Key.Escape -> {
                // Back is consumed whether it hides the controls or exits.
                if (shown.value) shown.value = false else onExit(); true
            }
            // Enter/OK : affiche les Controles.
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                // While the controls are shown, false lets the focused control handle the key, and
                // the pulse bump restarts the inactivity timer.
                if (shown.value) { pulse.intValue++; false }
                else { reveal(shown, pulse); swallowOkUp.value = true; true }
            }
            // Gauche/droite, Controles masqués : recul/avance de 30 s.
            Key.DirectionLeft -> {
                if (shown.value) { pulse.intValue++; false }
                else { player.seekTo((player.currentPosition - 30_000).coerceAtLeast(0L)); true }
            }
            Key.DirectionRight -> {
                if (shown.value) { pulse.intValue++; false }
                else { player.seekTo(player.currentPosition + 30_000); true }
            }
            else -> {
                if (shown.value) pulse.intValue++
                false
            }
        }
    }
}
