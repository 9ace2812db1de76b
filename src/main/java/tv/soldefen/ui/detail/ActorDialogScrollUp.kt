/*
 * Animates the given scroll state 160 pixels back up, the reverse of the down step.
 */
package tv.soldefen.ui.detail

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

internal suspend fun actorDialogScrollUp(scroll: ScrollState) {
    scroll.animateScrollBy(-160f)
}
