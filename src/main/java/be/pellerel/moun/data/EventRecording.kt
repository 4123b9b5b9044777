package be.pellerel.moun.data

import kotlinx.serialization.Serializable

/**
 * Missing title, status or durationS decode to defaults; id is required.
 */
@Serializable
data class EventRecording(
    val id: Int,
    val title: String = "",
    val status: String = "ready",
    val durationS: Double? = null,
)
