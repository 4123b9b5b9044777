package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState

import be.pellerel.moun.data.AgendaTask
import be.pellerel.moun.data.Area

/** Start moving the task, unless none of the move targets applies to it. */
internal class TaskMoveAction(
    private val task: AgendaTask,
    private val canFocus: Boolean,
    private val areas: MutableState<List<Area>>,
    private val moving: MutableState<AgendaTask?>,
) : () -> Unit {
    override fun invoke() {
        // Any one of these opens the move; with no areas, no focus and none of the task flags set,
        // the tap does nothing.
        if (areas.value.isNotEmpty() || task.isIdea || canFocus || task.toChase) {
            moving.value = task
        }
    }
}
