package be.pellerel.moun.ui.screens

/** Content type constant (no content-type specialisation used). */
private object NullItemContentType : (Any?) -> Any? {
    /**
     * Returning null puts every item in one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
