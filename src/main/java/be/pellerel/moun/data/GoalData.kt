/*
 * A serializable wrapper that holds exactly one Goal.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class GoalData(val goal: Goal)
