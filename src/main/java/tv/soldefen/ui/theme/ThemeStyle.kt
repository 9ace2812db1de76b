/*
 * Provides theme-aware Modifier extensions for buttons, screens and panels. Each one checks
 * ThemeMode.neon when the modifier is built. In grey mode it returns a flat background, and in
 * neon mode it returns gradients or custom drawBehind drawing. In neon mode, buttons swap known
 * grey idle fills for a navy fill, so callers can keep passing grey colors.
 */
package tv.soldefen.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Idle button fills that are replaced by the neon idle fill (matched by identity, not luminance). */
private val NeonIdle = Color(0xFF262F5E)
/**
 * These are the grey idle fills that a neon button swaps out; they are compared by exact color
 * equality.
 */
private val GreyIdle = setOf(Color(0xFF2A333C), Color(0xFF232A32), Color(0xFF1C2128))

/**
 * Primary action button. Grey: flat fill + focus ring. Neon: raised idle
 * fill with bottom lip + glossy strokes.
 */
fun Modifier.themedButton(fill: Color, focused: Boolean, radius: Dp = 6.dp): Modifier =
    if (!ThemeMode.neon) {
        val shape = RoundedCornerShape(radius)
        // The border sits outside the background in the chain, so the ring is stroked over the
        // fill.
        val ring = if (focused) FocusRing else Color.Transparent
        this.border(2.dp, ring, shape).background(fill, shape)
    } else {
        // A fill equal to any grey idle color or to the current Panel becomes NeonIdle; any other
        // fill is drawn as given.
        val base = if (fill in GreyIdle || fill == Panel) NeonIdle else fill
        val ring = FocusRing
        drawBehind {
            // Corners are 1.8 times the requested radius, so the default 6.dp gives about 10.8dp.
            val r = radius.toPx() * 1.8f
            val lip = 3.dp.toPx()
            val shape = CornerRadius(r)
            // This is a darkened copy of the same size, shifted down by lip, so only a 3dp band
            // shows below the face.
            drawRoundRect(
                color = lerp(base, Color.Black, 0.55f),
                topLeft = Offset(0f, lip), size = size, cornerRadius = shape,
            )
            // The face blends from 30% toward white at the top, through base, to 18% toward black.
            drawRoundRect(
                brush = Brush.verticalGradient(
                    listOf(lerp(base, Color.White, 0.30f), base, lerp(base, Color.Black, 0.18f)),
                ),
                size = size, cornerRadius = shape,
            )
            drawRoundRect(
                color = Color.White.copy(alpha = 0.30f),
                size = size, cornerRadius = shape, style = Stroke(1.dp.toPx()),
            )
            if (focused) {
                // The ring's height includes the lip, so it encloses both the face and the band
                // below it.
                drawRoundRect(
                    color = ring, topLeft = Offset.Zero,
                    size = Size(size.width, size.height + lip), cornerRadius = shape,
                    style = Stroke(2.dp.toPx()),
                )
            }
        }
    }

/**
 * Screen background. Grey: flat ink. Neon: two radial washes over deep navy.
 */
fun Modifier.screenBackground(): Modifier =
    if (!ThemeMode.neon) {
        this.background(Ink)
    } else {
        drawBehind {
            drawRect(Color(0xFF070A1C))
            // The first wash is centered at 90% of the width along the top edge, with a radius of
            // 60% of the width.
            drawRect(Brush.radialGradient(
                listOf(Color(0x805B2A86), Color.Transparent),
                center = Offset(size.width * 0.9f, 0f), radius = size.width * 0.6f,
            ))
            // The second wash is centered at the bottom-left corner, with a radius of 55% of the
            // width.
            drawRect(Brush.radialGradient(
                listOf(Color(0x660B6E7A), Color.Transparent),
                center = Offset(0f, size.height), radius = size.width * 0.55f,
            ))
        }
    }

/** Panel/card background. Grey: flat panel. Neon: vertical panel gradient. */
fun Modifier.panelBackground(): Modifier =
    if (!ThemeMode.neon) this.background(Panel)
    else this.background(Brush.verticalGradient(listOf(Color(0xFF1A2145), Color(0xFF0E1230))))
