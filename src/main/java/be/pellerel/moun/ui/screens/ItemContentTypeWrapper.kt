package be.pellerel.moun.ui.screens

/** Bridges the (Any) -> Any gap between items and index for LazyColumn itemContentType. */
private class ItemContentTypeWrapper(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Index must lie within items; the type comes from that item.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
