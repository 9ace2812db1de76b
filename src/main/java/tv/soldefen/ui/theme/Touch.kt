package tv.soldefen.ui.theme

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration

/** Tap handler. */
fun Modifier.tap(onTap: () -> Unit): Modifier =
    pointerInput(Unit) { detectTapGestures(onTap = { onTap() }) }

/** Tap + separate long-press. */
fun Modifier.tapOrHold(onTap: () -> Unit, onHold: () -> Unit): Modifier =
    pointerInput(Unit) {
        // Once a long press fires, onTap is not called for that touch.
        detectTapGestures(onTap = { onTap() }, onLongPress = { onHold() })
    }

/** Tablet layout threshold: width >= 600dp. */
@Composable
fun isTablet(): Boolean {
    val width = LocalConfiguration.current.screenWidthDp
    // Width comes from the current configuration, so rotation can change the result. 600dp counts
    // as tablet and 599dp does not.
    return remember(width) { width >= 600 }
}
