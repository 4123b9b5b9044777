package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import be.pellerel.moun.data.AgendaTask
import be.pellerel.moun.data.Area
import be.pellerel.moun.data.ReviewData
import be.pellerel.moun.data.TaskGroup

/**
 * Returns Unit, so any outcome reaches the caller only through the MutableState arguments it
 * writes.
 */
internal suspend fun tasksListLoader(flat: Boolean, areas: MutableState<List<Area>>, area: MutableState<String>, serverFilter: String, query: MutableState<String>, tasks: MutableState<List<AgendaTask>>, groups: MutableState<List<TaskGroup>>, inboxCount: MutableState<Int>, filter: MutableState<String>, review: MutableState<ReviewData>, error: MutableState<String>) {
    // Arguments pass through unchanged and in order; keep both parameter lists aligned when either
    // changes.
    tasksListLoad(flat, areas, area, serverFilter, query, tasks, groups, inboxCount, filter, review, error)
}
