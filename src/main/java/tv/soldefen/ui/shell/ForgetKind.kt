/*
 * Names the two kinds of forget action, CONTINUE and AGAIN, held by ForgetMenu.
 */
package tv.soldefen.ui.shell

enum class ForgetKind { CONTINUE, AGAIN }
