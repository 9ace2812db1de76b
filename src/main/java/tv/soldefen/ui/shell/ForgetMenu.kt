package tv.soldefen.ui.shell

import androidx.compose.ui.geometry.Rect
import tv.soldefen.plex.model.Metadata

/** Menu for forgetting an item, anchored at a screen rect. */
data class ForgetMenu(
    val item: Metadata,
    val kind: ForgetKind,
    val anchor: Rect,
)
