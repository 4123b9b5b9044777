package be.pellerel.moun.data

import kotlinx.serialization.Serializable

/** A note (or highlight) on a recording. */
@Serializable
data class RecordingNote(
    val id: Int,
    val kind: String = "text",
    val body: String = "",
    val atS: Double? = null,
    val mediaText: String? = null,
) {
    /**
     * Exact, case-sensitive match; the default "text" kind is never a highlight.
     */
    val isHighlight get() = kind == "highlight"
}
