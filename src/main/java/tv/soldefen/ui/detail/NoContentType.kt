package tv.soldefen.ui.detail

/** Content type for list items that declare none. */
fun noContentType(): (Any?) -> Any? = { null }
