package be.pellerel.moun.ui.screens

import be.pellerel.moun.data.AgendaTask

/** Type de contenu d'un élément de la liste d'InboxScreen, à partir de son indice. */
class InboxItemContentType(
    private val contentType: (AgendaTask) -> Any?,
    private val items: List<AgendaTask>,
) : (Int) -> Any? {
    /**
     * Reads the captured list, so indices must stay below its size.
     */
    override operator fun invoke(index: Int) = contentType(items[index])
}
