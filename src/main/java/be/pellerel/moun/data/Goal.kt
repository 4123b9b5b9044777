/*
 * A serializable goal record holding target, progress and task data, with getters that derive its
 * due time, activity and overdue state from stored strings.
 */
package be.pellerel.moun.data

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class Goal(
    val id: Int,
    val title: String,
    val targetValue: Double? = null,
    val currentValue: Double? = null,
    val unit: String? = null,
    val dueAt: String? = null,
    val status: String = "active",
    val entityName: String? = null,
    val areaName: String? = null,
    val tasksOpen: Int = 0,
    val tasksDone: Int = 0,
    val tasks: List<GoalStep> = emptyList(),
    val progress: Double? = null,
    val progressLabel: String? = null,
    val dueLabel: String? = null,
    val needsTasks: Boolean = false,
) {
    val due: Instant? get() = iso(dueAt)
    /**
     * The match is exact, and an omitted status defaults to "active".
     */
    val isActive: Boolean get() = status == "active"
    /**
     * A null dueLabel yields false rather than null.
     */
    val isOverdue: Boolean get() = dueLabel?.startsWith("échéance dépassée") == true
}
