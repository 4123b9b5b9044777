package be.pellerel.moun.ui.screens

// Default content type: none for every item.
object NullItemLambda : (Any?) -> Nothing? {
    /**
     * Returns null for every input, including null, without looking at the item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
