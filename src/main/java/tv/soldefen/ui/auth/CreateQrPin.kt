/*
 * Requests a PIN challenge like createCodePin, but passes true to createPin.
 */
package tv.soldefen.ui.auth

import tv.soldefen.plex.auth.PinAuthClient
import tv.soldefen.plex.auth.PinChallenge

suspend fun createQrPin(auth: PinAuthClient): PinChallenge =
    auth.createPin(true)
