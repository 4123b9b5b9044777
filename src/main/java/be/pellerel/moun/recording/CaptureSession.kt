/*
 * Holds the stored state of one capture, either a note (kind "note") or a meeting, with its audio
 * chunks, live notes, photos and status flags. Being an immutable serializable data class, it can
 * only be changed by making copies. Getters derive the displayed title and the upload progress
 * from these fields, and openBody and finishBody turn them into the maps for the open and finish
 * requests.
 */
package be.pellerel.moun.recording

import be.pellerel.moun.data.Format
import java.time.Instant
import kotlinx.serialization.Serializable

// Une prise banalisée, identique en surface pour la réunion et la note.
@Serializable
data class CaptureSession(
    val clientKey: String,
    val sessionId: Int? = null,
    val kind: String,                       // "note" pour une note, sinon réunion
    val startedAt: Long,                    // epoch millis
    val title: String = "",
    val template: String = "auto",
    val denoise: Boolean = false,
    val eventId: Int? = null,
    val eventTitle: String? = null,
    val live: Boolean = true,
    val autoSend: Boolean = false,
    val chunks: List<Chunk> = emptyList(),
    val notes: List<Capture.LiveNote> = emptyList(),    // envoyées comme liveNotes dans finishBody
    val photos: List<Capture.LivePhoto> = emptyList(),
    val durationS: Double = 0.0,
    val stopped: Boolean = false,
    val sent: Boolean = false,
    val closed: Boolean = false,
    val recordingId: Int? = null,
    val stopReason: String? = null,
    val error: String? = null,
) {
    val started: Instant get() = Instant.ofEpochMilli(startedAt)
    val isNote: Boolean get() = kind == "note"

    /**
     * Picks the first that applies: the title, then a non-blank event title, then a label built
     * from kind, date and time.
     */
    val displayTitle: String
        get() = when {
            // Only emptiness is checked, so a title of spaces still wins over the event title.
            title.isNotEmpty() -> title
            !eventTitle.isNullOrBlank() -> eventTitle
            else -> (if (isNote) "Note" else "Réunion") + " du ${Format.short(started)} à ${Format.time(started)}"
        }

    val uploadedCount: Int get() = chunks.count { it.uploaded }
    /**
     * An empty chunk list gives 0 instead of dividing by zero; for example, 3 uploaded out of 4
     * gives 0.75.
     */
    val progress: Float get() = if (chunks.isEmpty()) 0f else uploadedCount.toFloat() / chunks.size

    @Serializable
    data class Chunk(
        val seq: Int,
        val fileName: String,
        val durationS: Double,
        val startS: Double,
        val uploaded: Boolean = false,
    )

    /** Corps de la requête d'ouverture de l'enregistrement. */
    fun openBody(): Map<String, Any?> = buildMap {
        put("clientKey", clientKey)
        put("kind", kind)
        if (title.isNotEmpty()) put("title", title)
        put("template", if (isNote) "" else template)
        put("source", "android")
        put("denoise", denoise)
        put("trimSilence", false)
        put("diarize", !isNote)
        /**
         * These keys are sent with explicit null values rather than left out.
         */
        put("language", null)
        put("folderId", null)
        /**
         * Instant.toString gives an ISO-8601 UTC timestamp.
         */
        put("startedAt", started.toString())
        eventId?.let { put("eventId", it) }
        put("mime", "audio/mp4")
    }

    /** Corps de la requête de fin de l'enregistrement. */
    fun finishBody(): Map<String, Any?> = buildMap {
        // Counts every chunk, whether or not it has been uploaded.
        put("chunkCount", chunks.size)
        put("durationS", durationS)
        put(
            "liveNotes",
            notes.map { n ->
                buildMap {
                    put("atS", n.atS)
                    put("kind", n.kind)
                    // A note with empty text is sent with only atS and kind.
                    if (n.text.isNotEmpty()) put("text", n.text)
                }
            },
        )
        if (title.isNotEmpty()) put("title", title)
        put("template", if (isNote) "" else template)
        put("kind", kind)
        put("denoise", denoise)
    }
}
