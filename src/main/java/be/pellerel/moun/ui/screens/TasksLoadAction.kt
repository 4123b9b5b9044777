/*
 * Callback that starts tasksListLoad in a new coroutine on the given scope each time it is
 * invoked, so the caller never suspends. Repeated invocations launch separate coroutines, and
 * nothing here cancels or waits for an earlier one.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import be.pellerel.moun.data.AgendaTask
import be.pellerel.moun.data.Area
import be.pellerel.moun.data.ReviewData
import be.pellerel.moun.data.TaskGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TasksLoadAction(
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
    override fun invoke() {
        scope.launch {
            // flat and serverFilter are fixed when the action is built. The states are passed as
            // references, so the load sees their values at run time, not at construction.
            tasksListLoad(
                flat,
                areas,
                area,
                serverFilter,
                query,
                tasks,
                groups,
                inboxCount,
                filter,
                review,
                error,
            )
        }
    }
}
