/*
 * What railLook returns: the icon to draw and its short text tag.
 */
package tv.soldefen.ui.shell

data class RailLook(val icon: RailIconKind, val tag: String)
