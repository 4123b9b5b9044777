/*
 * Serializable holder of agenda events and tasks, each defaulting to empty.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class AgendaData(
    val events: List<AgendaEvent> = emptyList(),
    val tasks: List<AgendaTask> = emptyList(),
)
