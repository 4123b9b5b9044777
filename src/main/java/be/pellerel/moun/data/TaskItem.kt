/*
 * Serializable task record whose optional fields default to null, with getter-only properties
 * derived from the stored strings.
 */
package be.pellerel.moun.data

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class TaskItem(
    val id: Int,
    val title: String,
    val kind: String = "todo",            // todo | waiting
    val dueAt: String? = null,
    val status: String = "open",
    val assignee: String? = null,
    val entityId: Int? = null,
    val entityName: String? = null,
    val origin: TaskOrigin? = null,
    val areaId: Int? = null,
    val areaName: String? = null,
    val late: Boolean? = null,
    val chase: Boolean? = null,
) {
    /**
     * Parsed by iso on every access; only dueAt is serialized.
     */
    val due: Instant? get() = iso(dueAt)
    /**
     * Any kind except exactly "waiting" reads as false.
     */
    val isWaiting: Boolean get() = kind == "waiting"
    val personLabel: String? get() = personLabelOf(kind, assignee, entityName)
}
