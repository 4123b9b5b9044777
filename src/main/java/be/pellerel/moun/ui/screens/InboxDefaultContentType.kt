package be.pellerel.moun.ui.screens

/** Type de contenu par défaut : aucun. */
object InboxDefaultContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null content type, so all rows share one reuse pool.
     */
    override operator fun invoke(item: Any?) = null
}
