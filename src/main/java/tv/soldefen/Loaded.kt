package tv.soldefen

import tv.soldefen.plex.model.Metadata
import tv.soldefen.ui.shell.Shelf

/** Loaded content: a poster grid or a stack of shelf rows. */
internal sealed class Loaded {
    /** A poster grid with a title and an optional [fullSection]. */
    data class Grid(val items: List<Metadata>, val title: String, val fullSection: String? = null) : Loaded()
    /**
     * Shelf rows, with no grid title or fullSection of their own.
     */
    data class Rows(val rows: List<Shelf>) : Loaded()
}
