/*
 * Serializable pair of task and event lists, each empty when omitted.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class Derived(
    val tasks: List<DerivedTask> = emptyList(),
    val events: List<DerivedEvent> = emptyList(),
)
