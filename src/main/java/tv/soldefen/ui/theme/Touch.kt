package tv.soldefen.ui.theme

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.composed
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration

/** Tap handler; the latest [onTap] is the one called. */
fun Modifier.tap(onTap: () -> Unit): Modifier = composed {
    val tap by rememberUpdatedState(onTap)
    pointerInput(Unit) { detectTapGestures(onTap = { tap() }) }
}

/** Tap + separate long-press; the latest handlers are the ones called. */
fun Modifier.tapOrHold(onTap: () -> Unit, onHold: () -> Unit): Modifier = composed {
    val tap by rememberUpdatedState(onTap)
    val hold by rememberUpdatedState(onHold)
    pointerInput(Unit) {
        // Once a long press fires, onTap is not called for that touch.
        detectTapGestures(onTap = { tap() }, onLongPress = { hold() })
    }
}

/** Tablet layout threshold: width >= 600dp. */
@Composable
fun isTablet(): Boolean {
    val width = LocalConfiguration.current.screenWidthDp
    // Width comes from the current configuration, so rotation can change the result. 600dp counts
    // as tablet and 599dp does not.
    return remember(width) { width >= 600 }
}
