/*
 * Serializable holder for a task's link to a recording, segment, quote and start time, plus
 * dismissed and nudged state.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

/**
 * Every field is nullable and defaults to null, so decoding accepts input where any key is
 * missing.
 */
@Serializable
data class TaskOrigin(
    val recordingId: Int? = null,
    val recordingTitle: String? = null,
    val recordedAt: String? = null,
    val segmentOrd: Int? = null,
    val quote: String? = null,
    val startS: Double? = null,
    val dismissed: Boolean? = null,
    val nudgedAt: String? = null,
)
