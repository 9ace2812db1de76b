package tv.soldefen.ui.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.Tracks
import kotlin.math.cos
import kotlin.math.sin

/** Un'icona comandi vettoriale, con bordo opzionale. */
@Composable
private fun PlayerIcon(
    glyph: Glyph,
    desc: String,
    onClick: () -> Unit,
    focusRequester: FocusRequester? = null,
    green: Boolean = false,
    teal: Boolean = false,
    blue: Boolean = false,
    red: Boolean = false,
    magenta: Boolean = false,
    outline: Boolean = false,
) {
    var playerIconFocused by remember { mutableStateOf(false) }
    var playerIconPressed by remember { mutableStateOf(false) }
    val pressed = playerIconPressed
    val focused = playerIconFocused
    val bg = when {
        pressed -> Color(0xFF050505)
        focused -> Color(0xFF141414)
        else -> Color.Black
    }
    // The first true flag wins, so green beats teal and the rest. Outline keeps the glyph white.
    val glyphColor = when {
        green -> Color(0xFF22C55E)
        teal -> Color(0xFF2DD4BF)
        blue -> Color(0xFF60A5FA)
        red -> Color(0xFFEF4444)
        magenta -> Color(0xFFE879F9)
        outline -> Color.White
        pressed -> Color(0xFFD1D5DB)
        else -> Color.White
    }
    val ring = Color.White
    Box(
        modifier = Modifier
            .size(54.dp)
            .let {
                if (focusRequester != null) it.focusRequester(focusRequester) else it
            }
            .clip(RoundedCornerShape(18.dp))
            .background(bg)
            .then(if (outline) Modifier.border(2.dp, ring, RoundedCornerShape(18.dp)) else Modifier)
            .onFocusChanged { playerIconFocused = it.isFocused }
            .focusable()
            .onKeyEvent { event ->
                when {
                    // Confirm fires onClick on release, not on press. The KeyDown branch only
                    // darkens the button.
                    event.type == KeyEventType.KeyUp && (event.key == Key.DirectionCenter || event.key == Key.Enter) -> {
                        playerIconPressed = false
                        onClick()
                        true
                    }
                    event.type == KeyEventType.KeyDown && (event.key == Key.DirectionCenter || event.key == Key.Enter) -> {
                        playerIconPressed = true
                        true
                    }
                    // Any other key release clears the pressed look but returns false, so
                    // direction keys still move focus.
                    event.type == KeyEventType.KeyUp -> {
                        playerIconPressed = false
                        false
                    }
                    else -> false
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.size(28.dp)) { drawPlayerGlyph(glyphColor, glyph, playerIconFocused) }
    }
}

private fun DrawScope.drawPlayerGlyph(color: Color, glyph: Glyph, focused: Boolean) {
    // The colour flags only show while focused. An unfocused glyph is always white.
    val c = if (focused) color else Color.White
    val w = size.width
    val h = size.height
    val s = size.minDimension
    // That is 9% of the smaller side, about 2.5dp on the 28dp canvas.
    val sw = s * 0.09f
    when (glyph) {
        Glyph.Play -> {
            val p = Path().apply {
                moveTo(w * 0.32f, h * 0.18f); lineTo(w * 0.82f, h * 0.50f); lineTo(w * 0.32f, h * 0.82f); close()
            }
            drawPath(p, c)
        }
        Glyph.Pause -> {
            drawRoundRect(c, Offset(w * 0.22f, h * 0.16f), Size(w * 0.16f, h * 0.68f), CornerRadius(2f, 2f))
            drawRoundRect(c, Offset(w * 0.60f, h * 0.16f), Size(w * 0.16f, h * 0.68f), CornerRadius(2f, 2f))
        }
        Glyph.Stop -> drawRoundRect(c, Offset(w * 0.22f, h * 0.22f), Size(w * 0.56f, h * 0.56f), CornerRadius(2f, 2f))
        Glyph.Skip -> {
            val p = Path().apply {
                moveTo(w * 0.14f, h * 0.18f); lineTo(w * 0.62f, h * 0.50f); lineTo(w * 0.14f, h * 0.82f); close()
            }
            drawPath(p, c)
            drawRoundRect(c, Offset(w * 0.72f, h * 0.18f), Size(w * 0.14f, h * 0.64f), CornerRadius(1.5f, 1.5f))
        }
        Glyph.Hide -> {
            val eye = Path().apply {
                moveTo(w * 0.06f, h * 0.50f)
                quadraticBezierTo(w * 0.50f, h * 0.16f, w * 0.94f, h * 0.50f)
                quadraticBezierTo(w * 0.50f, h * 0.84f, w * 0.06f, h * 0.50f)
                close()
            }
            drawPath(eye, c, style = Stroke(width = sw, cap = StrokeCap.Round))
            drawCircle(c, radius = s * 0.11f)
            drawLine(c, Offset(w * 0.16f, h * 0.80f), Offset(w * 0.84f, h * 0.20f), sw, StrokeCap.Round)
        }
        Glyph.Info -> {
            drawCircle(c, radius = s * 0.42f, style = Stroke(width = sw))
            drawCircle(c, radius = s * 0.07f, center = Offset(center.x, h * 0.32f))
            drawLine(c, Offset(center.x, h * 0.46f), Offset(center.x, h * 0.74f), sw, StrokeCap.Round)
        }
        // These glyphs leave the button blank, showing only the background and optional border.
        Glyph.Subs, Glyph.Fr -> {
            // nessun disegno
        }
        Glyph.Rew10, Glyph.Fwd10, Glyph.Rew30, Glyph.Fwd30 -> {
            val isFwd = glyph == Glyph.Fwd10 || glyph == Glyph.Fwd30
            val stroke = sw
            // Inset by the stroke width so the round-capped arc is not clipped at the canvas edge.
            val pad = stroke
            val arcRect = Size(w - pad * 2, h - pad * 2)
            val topLeft = Offset(pad, pad)
            // The two sweeps mirror each other and leave a 110° gap at the top for the arrowhead.
            val startAngle = if (isFwd) 55f else 125f
            val sweep = if (isFwd) 250f else -250f
            drawArc(
                c,
                startAngle,
                sweep,
                useCenter = false,
                topLeft = topLeft,
                size = arcRect,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
            // Punta della freccia alla fine dell'arco, orientata lungo la tangente
            val t = startAngle + sweep
            // The arrowhead sits at the arc's end angle: 55 + 250 = 305° forward and 125 - 250 =
            // -125° backward. Compose angles run clockwise from 3 o'clock.
            val rad = Math.toRadians(t.toDouble())
            // This equals the arc radius only on a square canvas, as the 28dp one is. A wider
            // canvas would place the head inside the arc.
            val cx0 = arcRect.minDimension / 2f
            val px = center.x + cos(rad).toFloat() * cx0
            val py = center.y + cx0 * sin(rad).toFloat()
            val dirSign = if (isFwd) 1f else -1f
            // (-sin, cos) points toward growing angles. dirSign flips it for the negative rewind
            // sweep, so the head always points along the travel direction.
            val tx = -sin(rad).toFloat() * dirSign
            val ty = cos(rad).toFloat() * dirSign
            val len = s * 0.20f
            val head = Path().apply {
                // The tip is 0.15·len ahead of the arc end. The two base corners are len behind it
                // and 0.62·len to either side.
                moveTo(px + tx * len * 0.15f, py + ty * len * 0.15f)
                lineTo(px - tx * len - ty * len * 0.62f, py - ty * len + tx * len * 0.62f)
                lineTo(px - tx * len + ty * len * 0.62f, py - ty * len - tx * len * 0.62f)
                close()
            }
            drawPath(head, c)
        }
    }
}

/** Formato mm:ss o h:mm:ss. */
fun clock(ms: Long): String {
    // Zero or negative gives "00:00". Sub-second remainders are dropped: 999 ms gives "00:00",
    // 65_000 gives "01:05", 3_725_000 gives "1:02:05".
    if (ms <= 0) return "00:00"
    val total = ms / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

/**
 * Matching ignores case. Any other codec, blank included, is treated as SubRip.
 */
private fun subtitleMime(codec: String) = when (codec.lowercase()) {
    "vtt" -> MimeTypes.TEXT_VTT
    "ass", "ssa" -> MimeTypes.TEXT_SSA
    else -> MimeTypes.APPLICATION_SUBRIP
}

/** Le tracce audio e testo richieste dal clip sono già disponibili nel player? */
internal fun exoTracksReady(tracks: Tracks, clip: ClipPlay): Boolean {
    val audioOk = tracks.groups.any { it.type == C.TRACK_TYPE_AUDIO && it.length > 0 }
    val textOk = tracks.groups.any { it.type == C.TRACK_TYPE_TEXT && it.length > 0 }
    // Audio is required only when a language was asked for. Text is required unless textMode is
    // exactly "off".
    if (clip.audioLanguage.isNotBlank() && !audioOk) return false
    if (clip.textMode != "off" && !textOk) return false
    // With nothing required, at least one track group must still exist.
    return tracks.groups.isNotEmpty()
}
