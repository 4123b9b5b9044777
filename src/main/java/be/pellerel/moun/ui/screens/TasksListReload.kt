package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState

import be.pellerel.moun.data.AgendaTask

import kotlinx.coroutines.CoroutineScope

/** Reloads the task list. */
internal class TasksListReload(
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
) : suspend (CoroutineScope) -> Unit {
    /**
     * Loading runs in the caller's coroutine, and this returns only after tasksListLoad does. No new
     * coroutine is started here.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        tasksListLoad(
            flat, areas, area, serverFilter, query, tasks,
            groups, inboxCount, filter, review, error)
    }
}
