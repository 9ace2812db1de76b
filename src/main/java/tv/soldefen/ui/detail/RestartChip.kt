/*
 * Supplies one reusable composable that shows the fixed label "Recommencer" as a small semibold
 * chip in ink on a rounded paper background.
 */
package tv.soldefen.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import tv.soldefen.ui.theme.ink
import tv.soldefen.ui.theme.paper

object RestartChip {

    /**
     * Background comes before padding in the modifier chain, so the paper fill and rounded corners
     * take in the padded space around the text.
     */
    internal val label: @Composable () -> Unit = {
        Text(
            text = "Recommencer",
            modifier = Modifier
                .background(paper, RoundedCornerShape(6.dp))
                .padding(horizontal = 10.dp, vertical = 5.dp),
            color = ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
