package tv.soldefen.ui.detail

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * An eight-sided outline made by cutting off each corner of the bounds.
 * [OCTAGON_CUT] is the depth of each cut as a fraction of the width
 * (horizontally) and of the height (vertically).
 */
private const val OCTAGON_CUT = 0.29f

object OctagonShape : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val w = size.width
        val h = size.height
        // For a 100×50 box the cuts are 29 wide and 14.5 tall, so the top edge spans x 29 to 71.
        // Corners are 45° only on square bounds, and the cut must stay below 0.5 or opposite cuts
        // cross.
        val path = Path().apply {
            // Start just right of the top-left corner and step clockwise: top edge,
            // top-right corner, right edge, and so on, back around to the first point.
            moveTo(w * OCTAGON_CUT, 0f)
            lineTo(w * (1f - OCTAGON_CUT), 0f)
            lineTo(w, h * OCTAGON_CUT)
            lineTo(w, h * (1f - OCTAGON_CUT))
            lineTo(w * (1f - OCTAGON_CUT), h)
            lineTo(w * OCTAGON_CUT, h)
            lineTo(0f, h * (1f - OCTAGON_CUT))
            lineTo(0f, h * OCTAGON_CUT)
            close()
        }
        return Outline.Generic(path)
    }
}
