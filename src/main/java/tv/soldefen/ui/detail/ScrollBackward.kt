/*
 * Suspends while animating the given scroll state 160 pixels back toward its start.
 */
package tv.soldefen.ui.detail

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

internal suspend fun scrollBackward(scroll: ScrollState) {
    scroll.animateScrollBy(-160f)
}
