/*
 * Passes the current login, password and verification values to signIn, in that order, and returns
 * its string result.
 */
package tv.soldefen.ui.auth

import androidx.compose.runtime.MutableState
import tv.soldefen.plex.auth.PinAuthClient

suspend fun signInWithCredentials(
    auth: PinAuthClient,
    loginState: MutableState<String>,
    passwordState: MutableState<String>,
    verificationState: MutableState<String>,
): String = auth.signIn(
    loginState.value,
    passwordState.value,
    verificationState.value,
)
