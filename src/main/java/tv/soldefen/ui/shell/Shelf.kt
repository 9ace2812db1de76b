/*
 * Pairs a title string with an ordered, possibly empty list of metadata items.
 */
package tv.soldefen.ui.shell

import tv.soldefen.plex.model.Metadata

data class Shelf(val title: String, val items: List<Metadata>)
