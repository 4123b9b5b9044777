/*
 * Serializable wrapper for a list of LinkedEvent values; a missing list decodes as empty.
 */
package be.pellerel.moun.data

import be.pellerel.moun.recording.LinkedEvent
import kotlinx.serialization.Serializable

@Serializable
data class UpcomingEvents(
    val events: List<LinkedEvent> = emptyList(),
)
