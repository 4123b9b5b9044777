/*
 * Sets a task's done flag in the store to a value fixed when the object is built.
 */
package be.pellerel.moun.ui.screens

import be.pellerel.moun.data.AgendaTask

private class PlanningViewSetDone(private val store: AgendaStore, private val task: AgendaTask, private val done: Boolean) {
    suspend operator fun invoke() = store.setDone(task, done)
}
