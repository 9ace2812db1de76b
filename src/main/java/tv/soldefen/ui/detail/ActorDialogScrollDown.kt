/*
 * Animates the given scroll state 160 pixels further down, suspending until done.
 */
package tv.soldefen.ui.detail

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

internal suspend fun actorDialogScrollDown(scroll: ScrollState) {
    scroll.animateScrollBy(160f)
}
