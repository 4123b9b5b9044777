/*
 * Maps an index to that item's key; an index outside the list throws.
 */
package be.pellerel.moun.ui.screens

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
