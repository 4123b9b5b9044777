/*
 * Serializable event record: input missing allDay or status gets false and "confirmed".
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class DerivedEvent(
    val id: Int,
    val title: String,
    val startsAt: String,
    val allDay: Boolean = false,
    val status: String = "confirmed",
)
