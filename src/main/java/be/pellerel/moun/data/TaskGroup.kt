/*
 * Serializable task sections grouped under an optional area.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class TaskGroup(
    val areaId: Int? = null,
    val areaName: String? = null,
    val sections: TaskSections = TaskSections()
) {
    /**
     * Area 5 gives "a5"; no area gives "none".
     */
    fun getKey(): String = areaId?.let { "a$it" } ?: "none"
    /**
     * Blank or null names use the default label.
     */
    fun getName(): String = areaName?.takeIf { it.isNotBlank() } ?: "Sans domaine"
}
