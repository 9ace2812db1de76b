/*
 * Compose pieces for the player's touch handling and on-screen chrome. ImmersiveLandscape locks
 * sensor landscape and hides the system bars while composed, and ImmersiveLandscapeDisposal
 * reverts this afterwards. playerGestures turns a tap into onToggle, a double tap into a -1 or +1
 * seek chosen by screen half, and a vertical drag into brightness (left half) or music volume
 * (right half), reporting a percent label through onFeedback. SeekBar keeps its own drag fraction,
 * which overrides progress while the finger is down, and calls onSeek only on a tap or at drag
 * end. PauseWhenBackgrounded keeps a pause callback in BackgroundPause.action for as long as it
 * stays composed.
 */
package tv.soldefen.ui.player

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlin.math.roundToInt

/** Walks the ContextWrapper chain until an Activity is found. */
private fun Context.activity(): Activity? {
    // Unwraps baseContext step by step; if the chain reaches a base that is not a ContextWrapper
    // without meeting an Activity, the result is null.
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

@Composable
fun ImmersiveLandscape() {
    val view = LocalView.current
    val context = LocalContext.current
    // Keyed on Unit, so setup runs once on entering composition and is not repeated on
    // recomposition; the returned object is the teardown.
    DisposableEffect(Unit) {
        val act = context.activity()
        act?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        val window = act?.window
        // With no Activity there is neither window nor controller, so nothing here changes and the
        // disposal does nothing either.
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        // An edge swipe shows the bars only for a short while, after which they hide again on
        // their own.
        controller?.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        // The teardown sets SCREEN_ORIENTATION_FULL_USER rather than an orientation saved here,
        // and shows only the navigation bars.
        ImmersiveLandscapeDisposal(act, controller)
    }
}

@Composable
fun Modifier.playerGestures(
        onToggle: () -> Unit,
        onSeek: (Int) -> Unit,
        onFeedback: (String) -> Unit,
): Modifier {
    val context = LocalContext.current
    // remember fetches the AudioManager once for this composition instead of on every
    // recomposition.
    val audio = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // Keyed on Unit, so each detector is started once and keeps the callbacks it captured then.
    return pointerInput(Unit) {
                // Because onDoubleTap is set, onTap fires only after the double-tap timeout has
                // run out. For example, on a 1000 px wide area, a double tap at x = 300 seeks -1.
                detectTapGestures(
                        onTap = { onToggle() },
                        onDoubleTap = { offset ->
                            onSeek(if (offset.x < size.width / 2f) -1 else 1)
                        },
                )
            }
            .pointerInput(Unit) {
                // These locals live as long as the pointerInput coroutine, across many drags, so
                // onDragStart resets them each time.
                var leftSide = false
                var drag = 0f
                var startVolume = 0
                var startBrightness = 0.5f
                // drag gathers the negated deltas, so an upward move counts as positive. fraction
                // is drag over 70% of the height, so a drag across 70% of the height changes the
                // value by the full range.
                detectVerticalDragGestures(
                        onDragStart = { pos: Offset ->
                            leftSide = pos.x < size.width / 2f
                            drag = 0f
                            startVolume =
                                    audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                            val window = context.activity()?.window
                            // Falls back to the system brightness when the window uses the default (-1)
                            startBrightness =
                                    window?.attributes?.screenBrightness?.takeIf { it >= 0f }
                                            ?: runCatching {
                                                        // The system setting runs from 0 to 255 and is
                                                        // scaled to 0..1, so 128 becomes about 0.50; a
                                                        // failed read gives 0.5.
                                                        Settings.System.getInt(
                                                                context.contentResolver,
                                                                Settings.System.SCREEN_BRIGHTNESS,
                                                        ) / 255f
                                                    }
                                                    .getOrDefault(0.5f)
                        },
                        onVerticalDrag = { change, delta ->
                            change.consume()
                            drag -= delta
                            val fraction = drag / (size.height * 0.7f)
                            if (leftSide) {
                                // The window is looked up again on every move instead of being
                                // cached from onDragStart.
                                val window = context.activity()?.window
                                if (window != null) {
                                    // The lower bound keeps the screen from going black and keeps
                                    // the value off the negative range that means "use default".
                                    // Example: start 0.5, height 1000 px, drag up 350 px gives
                                    // fraction 0.5 and a result of 1.0.
                                    val value =
                                            (startBrightness + fraction).coerceIn(0.02f, 1f)
                                    // Changing the attributes object is not enough; the window
                                    // applies the new brightness only when it is assigned back.
                                    val attrs = window.attributes
                                    attrs.screenBrightness = value
                                    window.attributes = attrs
                                    onFeedback("Luminosité ${(value * 100).roundToInt()} %")
                                }
                            } else {
                                // At least 1, so the percent division below can never divide by
                                // zero.
                                val max =
                                        audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                                                .coerceAtLeast(1)
                                // Example: max 15, start 5, fraction 0.4 gives 5 + 6 = 11; the
                                // label then shows 11 * 100 / 15 = 73 % with integer division.
                                val value =
                                        (startVolume + fraction * max).roundToInt().coerceIn(0, max)
                                // Flags 0 show no system volume panel, so onFeedback is the only
                                // visible sign of the change.
                                audio.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0)
                                onFeedback("Volume ${value * 100 / max} %")
                            }
                        },
                )
            }
}

@Composable
fun SeekBar(progress: Float, onSeek: (Float) -> Unit, onTouch: () -> Unit, modifier: Modifier = Modifier) {
    // null when no drag is running; while non-null, it is drawn instead of progress.
    var dragging by remember { mutableStateOf<Float?>(null) }
    val shown = dragging ?: progress
    Box(
            modifier =
                    modifier
                            .fillMaxWidth()
                            .height(32.dp)
                            .pointerInput(Unit) {
                                // A tap seeks at once to the tapped fraction, clamped to 0..1.
                                detectTapGestures { offset ->
                                    onTouch()
                                    onSeek((offset.x / size.width).coerceIn(0f, 1f))
                                }
                            }
                            .pointerInput(Unit) {
                                // During a drag only the local fraction moves; onSeek fires once
                                // at drag end, and a cancelled drag is dropped without seeking.
                                // onTouch is called on every move.
                                detectHorizontalDragGestures(
                                        onDragStart = { offset ->
                                            onTouch()
                                            dragging = (offset.x / size.width).coerceIn(0f, 1f)
                                        },
                                        onDragEnd = {
                                            dragging?.let(onSeek)
                                            dragging = null
                                        },
                                        onDragCancel = { dragging = null },
                                        onHorizontalDrag = { change, _ ->
                                            change.consume()
                                            onTouch()
                                            dragging = (change.position.x / size.width)
                                                    .coerceIn(0f, 1f)
                                        },
                                )
                            },
            contentAlignment = Alignment.TopStart,
    ) {
        Canvas(modifier = Modifier.fillMaxWidth().height(32.dp)) {
            // The track is 3 dp thick and centred vertically in the 32 dp area.
            val thickness = 3.dp.toPx()
            val y = size.height / 2f
            drawRoundRect(
                    color = Color.White.copy(alpha = 0.35f),
                    topLeft = Offset(0f, y - thickness / 2f),
                    size = Size(size.width, thickness),
                    cornerRadius = CornerRadius(thickness, thickness),
            )
            // The filled part is the width scaled by the shown fraction.
            drawRoundRect(
                    color = Color.White,
                    topLeft = Offset(0f, y - thickness / 2f),
                    size = Size(size.width * shown, thickness),
                    cornerRadius = CornerRadius(thickness, thickness),
            )
            // The thumb centre is clamped 7 dp in from each edge so the whole circle stays inside
            // the bar, even at fractions 0 and 1.
            drawCircle(
                    color = Color.White,
                    radius = 7.dp.toPx(),
                    center = Offset(
                            (size.width * shown).coerceIn(7.dp.toPx(), size.width - 7.dp.toPx()),
                            y,
                    ),
            )
        }
    }
}

@Composable
fun PauseWhenBackgrounded(pause: () -> Unit) {
    // rememberUpdatedState lets the hook, which is created only once, always call the latest pause
    // lambda.
    val current by rememberUpdatedState(pause)
    DisposableEffect(Unit) {
        // This wrapper instance is what PauseHookEffect compares by identity.
        val hook: () -> Unit = { current() }
        BackgroundPause.action = hook
        // On dispose, the action is cleared only if no other hook has replaced it in the meantime.
        return@DisposableEffect PauseHookEffect(hook)
    }
}
