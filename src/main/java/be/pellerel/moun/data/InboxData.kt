/*
 * Serializable inbox snapshot; count is stored apart from items, not derived from them.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class InboxData(
    val count: Int = 0,
    val items: List<AgendaTask> = emptyList(),
)
