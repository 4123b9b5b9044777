/*
 * Serializable record of three optional strings, each null when absent; dueAt is kept as raw text
 * and never parsed here.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class TaskSuggestion(
    val kind: String? = null,
    val assignee: String? = null,
    val dueAt: String? = null,
)
