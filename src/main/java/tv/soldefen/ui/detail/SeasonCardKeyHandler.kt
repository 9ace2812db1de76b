/*
 * Handles key events on a season card and returns true only for select presses it consumes. A long
 * press of center or Enter flips the season's watched state. The shared held flag then makes the
 * matching KeyUp skip onClick, so the same press does not also open the season.
 */
package tv.soldefen.ui.detail

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import tv.soldefen.plex.model.Metadata

internal class SeasonCardKeyHandler(
    private val unseen: Int,
    private val season: Metadata,
    private val onToggle: (Boolean) -> Unit,
    private val onClick: () -> Unit,
    private val held: MutableState<Boolean>,
    private val viewed: MutableState<Int>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent) = onKey(event)

    /** A long press on select toggles the season's watched state; releasing after a short press opens it. */
    private fun onKey(event: KeyEvent): Boolean {
        val select = event.key == Key.DirectionCenter || event.key == Key.Enter
        return when {
            // The held check ignores the repeated long-press KeyDown events, so one hold toggles
            // only once.
            select && event.type == KeyEventType.KeyDown && event.nativeKeyEvent.isLongPress && !held.value -> {
                held.value = true
                // For example, unseen 3 marks the season watched and sets viewed to leafCount,
                // while unseen 0 unmarks it and resets viewed to 0.
                val becomeWatched = unseen > 0
                viewed.value = if (becomeWatched) season.leafCount else 0
                onToggle(becomeWatched)
                true
            }
            select && event.type == KeyEventType.KeyUp -> {
                val wasLongPress = held.value
                held.value = false
                if (!wasLongPress) onClick()
                true
            }
            else -> false
        }
    }
}
