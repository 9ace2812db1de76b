/*
 * Plays a one-shot animation inside a fixed-size dialog card, driven by a single progress value
 * that runs from 0 to 1. Each phase reads its own window of that value through clamp01 and the
 * easing helpers. The phases are letter entry, the break into orbit, the spin, the collapse, the
 * flash, the logo pop and the card fade. The Canvas redraws every letter from the value on each
 * frame, while the Image and the card read it in their graphicsLayer blocks. When the animation
 * finishes, onDone is called; it is also the dialog's dismiss handler.
 */
package tv.soldefen.ui.shell

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import tv.soldefen.R
import tv.soldefen.ui.theme.accent
import tv.soldefen.ui.theme.ink
import tv.soldefen.ui.theme.signal
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Each character is drawn separately, and the length sets the number of orbit slots: 8 letters
 * give slots 45° apart.
 */
private const val NAME = "Soldefen"

// The letters of the wordmark pop in, break apart into an orbit that spins up
// and collapses toward the center, then fade while the logo pops in with a
// spin and a flash; finally the whole card fades out and the dialog closes.
@Composable
fun LogoEgg(onDone: () -> Unit) {
    // 0 → 1 progress over the whole sequence in ~5.2s.
    val progress = remember { Animatable(0f) }
    // Keyed on Unit, so the animation starts once when the dialog enters composition and is not
    // restarted by recomposition.
    LaunchedEffect(Unit) {
        progress.animateTo(1f, tween(5200, easing = LinearEasing))
        onDone()
    }
    // Turning off the platform default width lets the fixed 520×330 dp size take effect.
    Dialog(onDismissRequest = onDone,
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            modifier = Modifier
                .size(520.dp, 330.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(ink)
                .border(1.dp, accent.copy(alpha = 0.55f), RoundedCornerShape(24.dp))
                .graphicsLayer { alpha = 1f - clamp01((progress.value - 0.94f) / 0.06f) },
            contentAlignment = Alignment.Center,
        ) {
            // A single remembered Paint is reused for every letter, so its textSize and color are
            // set again each frame before drawing.
            val paint = remember {
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    textAlign = Paint.Align.CENTER
                }
            }

            Canvas(Modifier.fillMaxSize()) {
                val p = progress.value
                val cx = size.width / 2f
                val cy = size.height / 2f
                val letterPx = 46.dp.toPx()
                paint.textSize = letterPx
                // Measuring each character separately lays the glyphs out by their real advance
                // widths.
                val glyphWidths = NAME.map { paint.measureText(it.toString()) }
                val totalWordWidth = glyphWidths.sum()
                // On a 520×330 dp card this is 99 dp.
                val maxR = minOf(size.width, size.height) * 0.30f

                // Phase factors
                val breakStart = 0.30f
                val impactStart = 0.58f  // orbit starts collapsing

                // Runs from p = 0.30 to 0.55.
                val breakT = easeInOut(clamp01((p - breakStart) / 0.25f))   // 0→1 letters leaving wordmark
                // Runs from p = 0.30 to 0.80; at its end spinAngle is 3.5 turns, and halfway it is
                // 0.875 turns.
                val chaseT = clamp01((p - breakStart) / 0.50f)             // 0→1 chase spin-up
                val spinAngle = (chaseT * chaseT * 3.5f * 2f * PI).toFloat() // net rotation grows (quadratic)
                // Runs from p = 0.58 to 0.78, after which orbitR is 0 and every letter sits at the
                // center.
                val vortexT = easeInOut(clamp01((p - impactStart) / 0.20f))  // radius collapse toward center
                // Runs from p = 0.70 to 0.80.
                val smashT = clamp01((p - 0.70f) / 0.10f)                    // letters fade out

                // Start x of the running word (drawn centered).
                val wordStartX = cx - totalWordWidth / 2f
                // drawX advances by each glyph width after that glyph's center has been taken.
                var drawX = wordStartX
                for (i in NAME.indices) {
                    val gw = glyphWidths[i]
                    val wordX = drawX + gw / 2f            // glyph's natural center on the word
                    drawX += gw

                    // Blend from word position to its orbit slot.
                    val slotAngle = (2f * PI.toFloat() / NAME.length) * i - PI.toFloat() / 2f + spinAngle
                    val orbitR = (1f - vortexT) * maxR
                    val ox = cx + orbitR * cos(slotAngle)
                    val oy = cy + orbitR * sin(slotAngle)
                    // At breakT 0 the letter sits on the word line at cy; at breakT 1 it sits
                    // fully on its orbit slot.
                    val glideX = wordX + (ox - wordX) * breakT
                    val glideY = cy + (oy - cy) * breakT

                    // Entry pop.
                    val enterT = clamp01((p - i * 0.014f) / 0.05f)
                    // easeOutBack passes 1 before settling, so letters briefly grow past full
                    // size.
                    val pop = easeOutBack(enterT)

                    // Letter-local rotation: tangent to its orbit slot.
                    val rotDeg = (slotAngle * 180f / PI.toFloat() + 90f) * breakT

                    val alpha = (enterT) * (1f - smashT)
                    // This skips letters that have not entered yet, and every letter after p =
                    // 0.80, when smashT is 1.
                    if (alpha <= 0.01f) continue
                    paint.color = (if (i == 0) signal else accent).copy(alpha = alpha).toArgb()

                    // Restoring the canvas in finally keeps one letter's translate, rotate and
                    // scale from carrying over to the next letter or to the flash.
                    val previousSize = drawContext.size
                    drawContext.canvas.save()
                    try {
                        drawContext.transform.translate(glideX, glideY)
                        drawContext.transform.rotate(rotDeg, Offset.Zero)
                        drawContext.transform.scale(pop, pop, Offset.Zero)
                        // The CENTER align centers the glyph on x = 0; the 0.35 offset lowers the
                        // baseline so the glyph sits near the origin.
                        drawContext.canvas.nativeCanvas.drawText(
                            NAME[i].toString(), 0f, letterPx * 0.35f, paint,
                        )
                    } finally {
                        drawContext.canvas.restore()
                        drawContext.size = previousSize
                    }
                }

                // Impact flash at the collision moment.
                val flashP = clamp01(1f - kotlin.math.abs(p - 0.76f) / 0.08f)
                if (flashP > 0f) {
                    drawCircle(
                        color = signal.copy(alpha = flashP * 0.55f),
                        radius = 40.dp.toPx() + flashP * 90.dp.toPx(),
                        center = Offset(cx, cy),
                    )
                }
            }

            // The logo in the middle pops in with a spin after the letters collapse.
            Image(
                painterResource(R.drawable.logo), null,
                modifier = Modifier
                    .size(150.dp)
                    .graphicsLayer {
                        // The logo window runs from p = 0.72 to 0.92.
                        val t = clamp01((progress.value - 0.72f) / 0.20f)
                        val pop = easeOutBack(t)              // 0.2 → 1.0 with overshoot
                        scaleX = 0.2f + pop * 0.8f
                        scaleY = 0.2f + pop * 0.8f
                        // tumble as it pops back, settling upright
                        rotationZ = (1f - easeOut(t)) * 360f
                        // Fully opaque by t = 0.5, which is p = 0.82.
                        alpha = clamp01(t * 2f)
                    }
                    .clip(RoundedCornerShape(30.dp)),
            )
        }
    }
}

private fun clamp01(v: Float) = v.coerceIn(0f, 1f)
/**
 * Smoothstep: 0→0, 0.5→0.5, 1→1, with zero slope at both ends.
 */
private fun easeInOut(t: Float) = t * t * (3f - 2f * t)
/**
 * Quadratic ease-out, with full slope at 0 and flat at 1.
 */
private fun easeOut(t: Float) = 1f - (1f - t) * (1f - t)
/**
 * Maps 0→0 and 1→1 but exceeds 1 in between; at t = 0.8 it gives about 1.047.
 */
private fun easeOutBack(t: Float): Float {
    val c1 = 1.70158f; val c3 = c1 + 1f
    val x = t - 1f
    return 1f + c3 * x * x * x + c1 * x * x
}
