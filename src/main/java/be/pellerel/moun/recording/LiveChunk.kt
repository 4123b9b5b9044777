package be.pellerel.moun.recording

import kotlinx.serialization.Serializable

/** A chunk streaming in during a live recording. */
@Serializable
data class LiveChunk(
    val seq: Int,
    val startS: Double = 0.0,
    val endS: Double = 0.0,
    val text: String = "",
)
