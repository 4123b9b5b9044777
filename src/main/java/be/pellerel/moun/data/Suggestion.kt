/*
 * Serializable wrapper around one optional LinkedEvent, which stays null when the event is absent.
 */
package be.pellerel.moun.data

import be.pellerel.moun.recording.LinkedEvent
import kotlinx.serialization.Serializable

@Serializable
data class Suggestion(
    val event: LinkedEvent? = null,
)
