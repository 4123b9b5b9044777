/*
 * Turns a Boolean callback into a call to the store's suspending setDone: each call launches a
 * coroutine in the given scope and returns before the write finishes.
 */
package be.pellerel.moun.ui.screens

import be.pellerel.moun.data.AgendaTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PlanningViewToggleDone(
    private val scope: CoroutineScope,
    private val store: AgendaStore,
    private val task: AgendaTask,
) : (Boolean) -> Unit {
    override fun invoke(done: Boolean) {
        scope.launch { store.setDone(task, done) }
    }
}
