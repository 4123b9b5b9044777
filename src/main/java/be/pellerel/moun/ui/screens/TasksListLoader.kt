package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState

import be.pellerel.moun.data.AgendaTask
import be.pellerel.moun.data.Area
import be.pellerel.moun.data.ReviewData
import be.pellerel.moun.data.TaskGroup

/** Load this tab's tasks and set the tab state. */
private class TasksListLoader(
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
    private val error: MutableState<String>,
) : suspend () -> Unit {
    /**
     * Passes everything straight to loadTasks so this can run wherever a suspend () -> Unit is
     * expected; flat and serverFilter are fixed at construction, the states are read live.
     */
    override suspend fun invoke() = loadTasks(flat, areas, area, serverFilter, query, tasks, groups, inboxCount, filter, review, error)
}
