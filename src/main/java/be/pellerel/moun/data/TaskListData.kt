/*
 * Serializable holder for agenda tasks and optional task groups.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

/**
 * Either field may be omitted in input; missing groups decode as null.
 */
@Serializable
data class TaskListData(
    val tasks: List<AgendaTask> = emptyList(),
    val groups: List<TaskGroup>? = null
)
