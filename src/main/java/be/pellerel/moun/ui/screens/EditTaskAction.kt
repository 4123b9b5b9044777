/*
 * Callback bound to one task; invoking it passes that task to setTasksEditing with the editing
 * state.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import be.pellerel.moun.data.AgendaTask

internal class EditTaskAction(
    private val task: AgendaTask,
    private val editing: MutableState<AgendaTask?>,
) : () -> Unit {
    override fun invoke() {
        setTasksEditing(editing, task)
    }
}
