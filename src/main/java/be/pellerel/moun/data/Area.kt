/*
 * Serializable area record; description defaults to empty, and open task and goal counts default
 * to zero.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class Area(
    val id: Int,
    val name: String,
    val description: String = "",
    val openTasks: Int = 0,
    val activeGoals: Int = 0,
)
