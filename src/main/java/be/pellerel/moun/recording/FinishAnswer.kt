package be.pellerel.moun.recording

import kotlinx.serialization.Serializable

/**
 * Answer to POST api/recordings/sessions/{id}/finish: a 409 lists the missing chunk seqs, a
 * success may already carry the assembled recording's id.
 */
@Serializable
data class FinishAnswer(val missing: List<Int> = emptyList(), val recordingId: Int? = null)
