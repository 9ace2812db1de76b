/*
 * Polls like pollCodeToken, but takes the code from qrCodeState, read once when called.
 */
package tv.soldefen.ui.auth

import androidx.compose.runtime.MutableState
import tv.soldefen.plex.auth.PinAuthClient
import tv.soldefen.plex.auth.PinChallenge

suspend fun pollQrToken(
    auth: PinAuthClient,
    id: Long,
    qrCodeState: MutableState<String>,
): PinChallenge = auth.poll(id, qrCodeState.value)
