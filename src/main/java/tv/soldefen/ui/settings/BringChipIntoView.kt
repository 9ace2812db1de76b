package tv.soldefen.ui.settings

import androidx.compose.foundation.relocation.BringIntoViewRequester

/** Scrolls the hosting list so the chip attached to [requester] is on screen. */
internal suspend fun bringChipIntoView(requester: BringIntoViewRequester) =
    requester.bringIntoView()
