package be.pellerel.moun.ui.screens

import be.pellerel.moun.data.AgendaTask

/** Clé d'un élément de la liste d'InboxScreen, à partir de son indice. */
class InboxItemKey(
    private val key: (AgendaTask) -> Any,
    private val items: List<AgendaTask>,
) : (Int) -> Any {
    /**
     * Indexes the list captured at construction, so the index must be below its size.
     */
    override operator fun invoke(index: Int) = key(items[index])
}
