/*
 * Holds one serializable recording entry, deriving a parsed timestamp and busy/note flags from its
 * string fields.
 */
package be.pellerel.moun.data

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class RecordingSummary(
    val id: Int,
    val title: String,
    val recordedAt: String,
    val durationS: Double? = null,
    val status: String = "ready",
    val kind: String = "meeting",
    val source: String? = null,
    val speakers: Int? = null,
    val hasSummary: Boolean? = null,
    val snippet: String? = null,
    val starred: Boolean? = null,
    val tags: List<String>? = null,
) {
    /**
     * Throws NullPointerException whenever iso returns null for recordedAt.
     */
    val recorded: Instant get() = iso(recordedAt)!!
    /**
     * Any status outside these three, including the default "ready", counts as not busy.
     */
    val isBusy: Boolean get() = status in setOf("queued", "processing", "transcribing")
    val isNote: Boolean get() = kind == "note"
}
