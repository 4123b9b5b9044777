/*
 * Turns a swipe on a task line into a single field patch sent through patchTask, and tells the
 * swipe box whether to keep its new state. A swipe towards the start cancels the task and keeps
 * the dismissed state. A swipe towards the end patches one field chosen from the task's state, and
 * the line always springs back.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.MutableState

import be.pellerel.moun.data.AgendaTask

import java.time.LocalDate

/** Handles a swipe on a task line; only a swipe towards the start dismisses it. */
internal class TaskItemSwipeCallback(
    private val task: AgendaTask,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val flat: Boolean,
    private val areas: MutableState<List<be.pellerel.moun.data.Area>>,
    private val area: MutableState<String>,
    private val serverFilter: String,
    private val query: MutableState<String>,
    private val tasks: MutableState<List<AgendaTask>>,
    private val groups: MutableState<List<be.pellerel.moun.data.TaskGroup>>,
    private val inboxCount: MutableState<Int>,
    private val filter: MutableState<String>,
    private val review: MutableState<be.pellerel.moun.data.ReviewData>,
    private val error: MutableState<String?>
) : (SwipeToDismissBoxValue) -> Boolean {
    /**
     * Returning true accepts the new swipe state, and false sends the line back to rest. Any other
     * value, such as the settled one, patches nothing.
     */
    override fun invoke(value: SwipeToDismissBoxValue): Boolean {
        when (value) {
            SwipeToDismissBoxValue.EndToStart -> {
                patchTask(
                    scope, flat, areas, area, serverFilter, query,
                    tasks, groups, inboxCount, filter, review, error, task, mapOf("cancelled" to true))
                return true
            }

            SwipeToDismissBoxValue.StartToEnd -> {
                // These checks run in order. An idea is taken out of ideas even when it is also
                // done, and only done tasks that are not ideas reach the archive branch.
                if (task.isIdea) {
                    patchTask(
                        scope, flat, areas, area, serverFilter, query,
                        tasks, groups, inboxCount, filter, review, error, task, mapOf("idea" to false))
                } else if (!task.isDone) {
                    // Postpone to tomorrow at 9:00.
                    val due = LocalDate.now().plusDays(1).atTime(9, 0)
                    patchTask(
                        scope, flat, areas, area, serverFilter, query,
                        tasks, groups, inboxCount, filter, review, error, task, mapOf("dueAt" to due.toIso()))
                } else {
                    // Flips the archived flag, so the same swipe archives a done task and
                    // unarchives an already archived one.
                    patchTask(
                        scope, flat, areas, area, serverFilter, query,
                        tasks, groups, inboxCount, filter, review, error, task, mapOf("archived" to !task.isArchived))
                }
                return false
            }

            else -> return false
        }
    }
}
