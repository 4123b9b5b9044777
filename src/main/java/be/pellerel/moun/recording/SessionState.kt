/*
 * Holds one recording session's state as a serializable value; a new session defaults to open,
 * with no chunks, no event and no live chunks.
 */
package be.pellerel.moun.recording

import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx.serialization fills any absent defaulted field with its default, so only
 * id is required.
 */
@Serializable
data class SessionState(
    val id: Int,
    val status: String = "open",
    val error: String? = null,
    val recordingId: Int? = null,
    val chunkCount: Int = 0,
    val durationS: Double = 0.0,
    val title: String? = null,
    /** Non-null once linked to an event */
    val event: LinkedEvent? = null,
    val live: List<LiveChunk> = emptyList(),
)
