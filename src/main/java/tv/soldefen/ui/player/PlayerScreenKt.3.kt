package tv.soldefen.ui.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import kotlinx.coroutines.delay
import tv.soldefen.ui.theme.tap
import tv.soldefen.ui.theme.tapOrHold

// One round transport button with its focus, tap, hold and key handling.
@Composable
fun PlayerIcon(
    glyph: Glyph,
    focusRequester: FocusRequester? = null,
    onLongPress: (() -> Unit)? = null,
    label: String? = null,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // Hold tracking for the remote's centre/enter key.
    var holding by remember { mutableStateOf(false) }
    var longFired by remember { mutableStateOf(false) }
    if (onLongPress != null) {
        // Keyed on holding, so releasing the key before 2000 ms flips holding back and cancels
        // this delay; only an unbroken 2 s hold reaches onLongPress.
        LaunchedEffect(holding) {
            if (holding) {
                delay(2000L)
                longFired = true
                // Clearing holding here makes the later key-up see false and skip the short-press
                // click.
                holding = false
                onLongPress()
            }
        }
    }
    val bright = Color(0xFF121418)
    val shape = androidx.compose.foundation.shape.CircleShape
    // Play/Pause is the larger primary button; other glyphs use 44 dp.
    var boxMod = Modifier.size(if (glyph == Glyph.Play || glyph == Glyph.Pause) 54.dp else 44.dp)
    if (focusRequester != null) {
        boxMod = boxMod.focusRequester(focusRequester)
    }
    val base = boxMod
        .onFocusChanged { focused = it.isFocused }
        .then(
            if (onLongPress != null) Modifier.tapOrHold({ onClick() }, { onLongPress() })
            else Modifier.tap { onClick() }
        )
        .onPreviewKeyEvent { ev ->
            val isPress = ev.key == Key.DirectionCenter || ev.key == Key.Enter
            // With no onLongPress, key-down falls through to else and is not consumed; only key-up
            // clicks.
            when {
                isPress && onLongPress != null && ev.type == KeyEventType.KeyDown -> {
                    // Auto-repeat key-downs while held have repeatCount > 0; they are still
                    // consumed but never restart the 2 s timer.
                    if (ev.nativeKeyEvent.repeatCount == 0) { longFired = false; holding = true }
                    true
                }
                isPress && onLongPress != null && ev.type == KeyEventType.KeyUp -> {
                    // Still true only if the key came up before the timer fired, so that is the
                    // short press that becomes a click.
                    val wasLong = holding
                    holding = false
                    longFired = false
                    if (wasLong) onClick()
                    true
                }
                // No long-press action: click on key-up.
                isPress && ev.type == KeyEventType.KeyUp -> { onClick(); true }
                else -> false
            }
        }
        .focusable()
        .clip(shape)
        .background(if (focused) Color.White else Color.White.copy(alpha = 0.14f))
    Box(modifier = base, contentAlignment = Alignment.Center) {
        val iconSize = if (glyph == Glyph.Play || glyph == Glyph.Pause) 26.dp else 22.dp
        Canvas(modifier = Modifier.size(iconSize)) {
            // Focused buttons get a white background, so the glyph switches to the dark colour to
            // stay visible.
            val c = if (focused) bright else Color.White
            val w = size.width
            val h = size.height
            when (glyph) {
                Glyph.Rew10, Glyph.Rew30 -> {
                    val t = Path().apply {
                        moveTo(w * 0.96f, h * 0.10f); lineTo(w * 0.40f, h * 0.50f); lineTo(w * 0.96f, h * 0.90f); close()
                    }
                    val t2 = Path().apply {
                        // Tip at -0.06w lies slightly past the canvas's left edge, so the two
                        // triangles overlap from 0.40w to 0.50w.
                        moveTo(w * 0.50f, h * 0.10f); lineTo(-w * 0.06f, h * 0.50f); lineTo(w * 0.50f, h * 0.90f); close()
                    }
                    drawPath(t, c); drawPath(t2, c)
                }
                Glyph.Fwd10, Glyph.Fwd30 -> {
                    val t = Path().apply {
                        moveTo(w * 0.04f, h * 0.10f); lineTo(w * 0.60f, h * 0.50f); lineTo(w * 0.04f, h * 0.90f); close()
                    }
                    val t2 = Path().apply {
                        // Mirrors the rewind glyph: tip at 1.06w, just past the right edge.
                        moveTo(w * 0.50f, h * 0.10f); lineTo(w * 1.06f, h * 0.50f); lineTo(w * 0.50f, h * 0.90f); close()
                    }
                    drawPath(t, c); drawPath(t2, c)
                }
                Glyph.Play -> {
                    val t = Path().apply {
                        moveTo(w * 0.14f, h * 0.06f); lineTo(w * 0.95f, h * 0.50f); lineTo(w * 0.14f, h * 0.94f); close()
                    }
                    drawPath(t, c)
                }
                Glyph.Pause -> { drawRect(c, Offset(w * 0.18f, h * 0.06f), Size(w * 0.26f, h * 0.88f)); drawRect(c, Offset(w * 0.56f, h * 0.06f), Size(w * 0.26f, h * 0.88f)) }
                // These glyphs draw nothing; their caption comes from the Text below.
                Glyph.Subs, Glyph.Fr -> { /* label only */ }
                Glyph.Cast -> {
                    // Cast: screen with bottom edge + signal waves bottom-left.
                    val s = Stroke(width = 3.5f, cap = StrokeCap.Round)
                    // Only s.width is used by these lines; the Stroke object itself styles the
                    // arcs.
                    drawLine(c, Offset(w * 0.08f, h * 0.82f), Offset(w * 0.92f, h * 0.82f), strokeWidth = s.width, cap = StrokeCap.Round)
                    drawLine(c, Offset(w * 0.08f, h * 0.72f), Offset(w * 0.08f, h * 0.82f), strokeWidth = s.width, cap = StrokeCap.Round)
                    drawLine(c, Offset(w * 0.92f, h * 0.72f), Offset(w * 0.92f, h * 0.82f), strokeWidth = s.width, cap = StrokeCap.Round)
                    drawArc(c, 180f, 90f, useCenter = false, topLeft = Offset(w * 0.16f, h * 0.42f), size = Size(w * 0.30f, h * 0.40f), style = s)
                    drawArc(c, 180f, 90f, useCenter = false, topLeft = Offset(w * 0.08f, h * 0.26f), size = Size(w * 0.46f, h * 0.56f), style = s)
                }
                Glyph.Lock -> {
                    // Padlock: closed body + shackle.
                    val inset = w * 0.24f
                    // Body width w - 2 * inset = 0.52w, centred horizontally.
                    drawRoundRect(c, topLeft = Offset(inset, h * 0.46f), size = Size(w - 2 * inset, h * 0.42f), cornerRadius = CornerRadius(3f, 3f), style = Fill)
                    // Top half-ellipse (180° sweep from 180°) forms the shackle; its bottom meets
                    // the body at 0.36h, inside the body top at 0.46h.
                    drawArc(c, 180f, 180f, useCenter = false, topLeft = Offset(w * 0.34f, h * 0.16f), size = Size(w * 0.32f, h * 0.40f), style = Stroke(width = 3.5f, cap = StrokeCap.Round))
                }
            }
        }
        // Numeric badge for skip-10/30
        if (glyph == Glyph.Rew10 || glyph == Glyph.Fwd10 || glyph == Glyph.Rew30 || glyph == Glyph.Fwd30) {
            Text((if (glyph == Glyph.Rew30 || glyph == Glyph.Fwd30) "30" else "10"), fontSize = 9.sp, fontWeight = FontWeight.Bold, color = if (focused) bright else Color.White)
        }
        // Text caption for Subs / FR, or a custom label override.
        if (glyph == Glyph.Subs || glyph == Glyph.Fr) {
            // label overrides the caption only for these two glyphs; other glyphs ignore it.
            Text(
                text = label ?: if (glyph == Glyph.Fr) "FR" else "ST",
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                color = if (focused) bright else Color.White,
            )
        }
        // Tap-vs-hold hint shown above the focused icon.
        if (focused && onLongPress != null) {
            val density = androidx.compose.ui.platform.LocalDensity.current
            // Converted to px here because calculatePosition works in integer pixels.
            val gap = with(density) { 8.dp.roundToPx() }
            Popup(
                popupPositionProvider = object : PopupPositionProvider {
                    override fun calculatePosition(
                        anchorBounds: IntRect,
                        windowSize: IntSize,
                        layoutDirection: LayoutDirection,
                        popupContentSize: IntSize,
                    ): IntOffset {
                        // Horizontally center on the icon, clamped inside the window.
                        val centered = anchorBounds.center.x - popupContentSize.width / 2
                        // The upper bound is floored at 0 because coerceIn throws when max < min,
                        // which would happen if the hint is wider than the window. Example: anchor
                        // centre 100, hint width 240, window 1920 gives centered -20, clamped to
                        // 0.
                        val x = centered.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
                        // Bottom of the hint sits gap px above the icon's top edge; nothing clamps
                        // y.
                        val y = anchorBounds.top - popupContentSize.height - gap
                        return IntOffset(x, y)
                    }
                },
            ) {
                Text("Tap to toggle  \u2022  Hold for options", fontSize = 12.sp, color = Color.White)
            }
        }
    }
}
