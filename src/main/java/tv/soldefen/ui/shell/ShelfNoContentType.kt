package tv.soldefen.ui.shell

/** Default per-shelf value of the shelf list: null for every shelf. */
object ShelfNoContentType : (Shelf) -> Any? {
    /**
     * Gives the same null for every shelf, whatever its title or items.
     */
    override fun invoke(shelf: Shelf): Any? = null
}
