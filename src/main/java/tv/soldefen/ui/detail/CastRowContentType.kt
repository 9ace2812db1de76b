package tv.soldefen.ui.detail

internal class CastRowContentType(
    private val items: List<CastEntry>,
) : (Int) -> Any? {
    /**
     * The lookup still throws for an out-of-range index; every item shares one null content type.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
