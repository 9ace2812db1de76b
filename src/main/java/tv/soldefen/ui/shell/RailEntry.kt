package tv.soldefen.ui.shell

/**
 * Un item du rail de navigation : entrée de bibliothèque ou entrée système
 * (accueil, recherche).
 */
data class RailEntry(val id: String, val title: String, val glyph: String, val type: String = "")
