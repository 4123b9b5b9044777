package be.pellerel.moun.ui.screens

import be.pellerel.moun.data.AgendaTask

// Flips the task's done state.
internal class DayGridSetDone(private val store: AgendaStore, private val task: AgendaTask) {
    /**
     * Reads isDone from the task given at construction, not from the store.
     */
    suspend operator fun invoke() = store.setDone(task, !task.isDone)
}
