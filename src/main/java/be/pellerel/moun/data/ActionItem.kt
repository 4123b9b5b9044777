/*
 * Serializable action item whose optional linked task status maps to a French triage label, absent
 * when no task id is set.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class ActionItem(
    val title: String,
    val owner: String? = null,
    val due: String? = null,
    val segment: Int? = null,
    val taskId: Int? = null,
    val taskStatus: String? = null,
) {
    val statusLabel: String?
        get() = when {
            taskId == null -> null
            taskStatus == "proposed" -> "à trier"
            taskStatus == "cancelled" -> "écartée"
            // Open and done both map to accepted.
            taskStatus == "open" || taskStatus == "done" -> "acceptée"
            else -> null
        }
}
