/*
 * Serializable summary of decisions, questions and action items; lists missing from input stay
 * null.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class SummaryData(
    val decisions: List<String>? = null,
    val questions: List<String>? = null,
    val actions: List<ActionItem>? = null
)
