/*
 * Suspends until the requester's attached content is scrolled into view.
 */
package tv.soldefen.ui.detail

import androidx.compose.foundation.relocation.BringIntoViewRequester

internal suspend fun scrollChoiceIntoView(requester: BringIntoViewRequester) = requester.bringIntoView()
