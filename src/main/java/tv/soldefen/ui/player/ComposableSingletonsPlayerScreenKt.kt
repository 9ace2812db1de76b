package tv.soldefen.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fixed hint chip kept in one top-level value, so every caller shares the same instance; it reads
 * no state and always draws identical text and colors.
 */
internal val holdToListHint: @Composable () -> Unit = {
  Text(
    "Maintenir pour lister",
    modifier = Modifier
      .background(Color(0xFFF4F1EA), RoundedCornerShape(6.dp))
      .padding(horizontal = 10.dp, vertical = 5.dp),
    color = Color(0xFF121418),
    fontSize = 13.sp,
    fontWeight = FontWeight.SemiBold,
  )
}
