/*
 * Requests a PIN challenge by calling createPin with no arguments.
 */
package tv.soldefen.ui.auth

import tv.soldefen.plex.auth.PinAuthClient
import tv.soldefen.plex.auth.PinChallenge

suspend fun createCodePin(auth: PinAuthClient): PinChallenge =
    auth.createPin()
