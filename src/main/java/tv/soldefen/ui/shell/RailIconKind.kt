/*
 * Icon kinds the rail can show, picked by railLook and painted by drawRailIcon.
 */
package tv.soldefen.ui.shell

enum class RailIconKind { HOME, SEARCH, MOVIE, TV, MIC, FOLDER }
