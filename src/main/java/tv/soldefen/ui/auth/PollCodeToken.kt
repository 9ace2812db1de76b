/*
 * Polls challenge id using the code read once from Compose state, so later edits go unseen.
 */
package tv.soldefen.ui.auth

import androidx.compose.runtime.MutableState
import tv.soldefen.plex.auth.PinAuthClient
import tv.soldefen.plex.auth.PinChallenge

suspend fun pollCodeToken(
    auth: PinAuthClient,
    id: Long,
    codeState: MutableState<String>,
): PinChallenge = auth.poll(id, codeState.value)
