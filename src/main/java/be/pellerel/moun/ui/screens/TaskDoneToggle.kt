/*
 * Wraps the done toggle for one task as a plain no-argument callback. It captures the tab's state
 * holders and hands all of them to patchTask, together with a one-entry change map that holds only
 * the flipped "done" flag.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState

import be.pellerel.moun.data.AgendaTask
import be.pellerel.moun.data.Area
import be.pellerel.moun.data.ReviewData
import be.pellerel.moun.data.TaskGroup

import kotlinx.coroutines.CoroutineScope

/** Toggle the task's done flag. */
internal class TaskDoneToggle(
    private val task: AgendaTask,
    private val scope: CoroutineScope,
    private val flat: Boolean,
    private val areas: MutableState<List<Area>>,
    private val area: MutableState<String>,
    private val serverFilter: String,
    private val query: MutableState<String>,
    private val tasks: MutableState<List<AgendaTask>>,
    private val groups: MutableState<List<TaskGroup>>,
    private val inboxCount: MutableState<Int>,
    private val filter: MutableState<String>,
    private val review: MutableState<ReviewData>,
    private val error: MutableState<String?>,
) : () -> Unit {
    /**
     * The new value is the negation of task.isDone as read at call time, so a task with isDone
     * false sends "done" to true.
     */
    override fun invoke() = patchTask(scope, flat, areas, area, serverFilter, query, tasks, groups, inboxCount,
        filter, review, error, task, mapOf("done" to !task.isDone))
}
