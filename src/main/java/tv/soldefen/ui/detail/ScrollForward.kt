/*
 * Suspends while animating the scroll state 160 pixels forward, mirroring scrollBackward.
 */
package tv.soldefen.ui.detail

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

internal suspend fun scrollForward(scroll: ScrollState) {
    scroll.animateScrollBy(160f)
}
