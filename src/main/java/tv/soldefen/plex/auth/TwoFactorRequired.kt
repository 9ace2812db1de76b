/*
 * IOException subclass whose fixed French message states that a verification code is required.
 */
package tv.soldefen.plex.auth

import java.io.IOException

class TwoFactorRequired : IOException("Code de vérification requis")
