/*
 * Holds one recording's full detail as a serializable data class and derives display state from
 * its fields on each read. Status flags come from the status, kind and analysis strings, outputs
 * are filtered by kind, and speaker helpers map transcript keys to names.
 */
package be.pellerel.moun.data

import be.pellerel.moun.recording.LinkedEvent
import be.pellerel.moun.recording.LiveChunk
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the serialized form; id, title and recordedAt have none
 * and must be present.
 */
@Serializable
data class RecordingDetail(
    val id: Int,
    val title: String,
    val kind: String = "meeting",
    val status: String = "ready",
    val error: String? = null,
    val recordedAt: String,
    val durationS: Double? = null,
    val language: String? = null,
    val source: String = "",
    val starred: Boolean = false,
    val tags: List<String> = emptyList(),
    val webUrl: String = "",
    val analysis: String? = null,
    val speakers: List<Speaker> = emptyList(),
    val segments: List<Segment> = emptyList(),
    val notes: List<RecordingNote> = emptyList(),
    val outputs: List<RecordingOutput> = emptyList(),
    val shares: List<SharedLink> = emptyList(),
    val derived: Derived = Derived(),
    val live: List<LiveChunk> = emptyList(),
    val event: LinkedEvent? = null,
) {
    /**
     * Parsed again on every read; the non-null assertion throws if iso returns null for
     * recordedAt.
     */
    val recorded: Instant get() = iso(recordedAt)!!
    /**
     * Only these three status values count as busy, so the default ready and failed do not.
     */
    val isBusy: Boolean get() = status in setOf("queued", "processing", "transcribing")
    val isFailed: Boolean get() = status == "failed"
    val isNote: Boolean get() = kind == "note"
    val hasPendingOutput: Boolean get() = outputs.any { it.status == "pending" }
    /**
     * Keeps the order of outputs and yields an empty list when none match.
     */
    val summaries: List<RecordingOutput> get() = outputs.filter { it.kind == "summary" }
    val maps: List<RecordingOutput> get() = outputs.filter { it.kind == "mindmap" }

    /** Processing, a pending output or a re-analysis is still under way. */
    val stillWorking: Boolean get() =
        isBusy || hasPendingOutput || analysis == "queued" || analysis == "applying"

    /** The display name of a speaker key, falling back to a generated one. */
    fun speakerName(key: String): String =
        speakers.firstOrNull { it.key == key }?.name ?: "Intervenant ${key.replace("S", "")}"

    /** The distinct speaker keys in the transcript, sorted by length, then alphabetically. */
    val speakerKeys: List<String>
        get() = segments.map { it.speaker }.distinct().sortedWith(compareBy({ it.length }, { it }))
}
