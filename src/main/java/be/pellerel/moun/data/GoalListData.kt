/*
 * A serializable list of goals that decodes to an empty list when the field is missing.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class GoalListData(val goals: List<Goal> = emptyList())
