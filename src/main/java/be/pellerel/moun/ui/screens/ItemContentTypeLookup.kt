/*
 * Maps an index to that item's content type; an index outside the list throws.
 */
package be.pellerel.moun.ui.screens

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
