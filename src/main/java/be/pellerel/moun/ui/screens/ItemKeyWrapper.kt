package be.pellerel.moun.ui.screens

/** Bridges the (Any) -> Any gap between items and index for LazyColumn itemKey. */
private class ItemKeyWrapper(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Index must lie within items; the key comes from that item.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
