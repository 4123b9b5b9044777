package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState

import be.pellerel.moun.data.AgendaTask
import be.pellerel.moun.data.Area
import be.pellerel.moun.data.ReviewData
import be.pellerel.moun.data.TaskGroup

/** Load this tab's tasks and set the tab state. */
internal class TasksListLoader(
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
) : suspend () -> Unit {
    /**
     * Passes everything straight to tasksListLoad so this can run wherever a suspend () -> Unit is
     * expected; flat and serverFilter are fixed at construction, the states are read live.
     */
    override suspend fun invoke() = tasksListLoad(flat, areas, area, serverFilter, query, tasks, groups, inboxCount, filter, review, error)
}

/**
 * Returns Unit, so any outcome reaches the caller only through the MutableState arguments it
 * writes.
 */
internal suspend fun tasksListLoader(flat: Boolean, areas: MutableState<List<Area>>, area: MutableState<String>, serverFilter: String, query: MutableState<String>, tasks: MutableState<List<AgendaTask>>, groups: MutableState<List<TaskGroup>>, inboxCount: MutableState<Int>, filter: MutableState<String>, review: MutableState<ReviewData>, error: MutableState<String?>) {
    // Arguments pass through unchanged and in order; keep both parameter lists aligned when either
    // changes.
    tasksListLoad(flat, areas, area, serverFilter, query, tasks, groups, inboxCount, filter, review, error)
}
