/*
 * Immutable value carrying a stopped session's settings, live notes, photo count and duration;
 * data-class equality compares all nine fields.
 */
package be.pellerel.moun.ui.screens

import be.pellerel.moun.recording.Capture

data class ReviewDraft(
    val kind: String,
    val title: String,
    val template: String,
    val denoise: Boolean,
    val notes: List<Capture.LiveNote>,
    val photos: Int,
    val durationS: Double,
    val eventTitle: String?,
    /** Why the session stopped. */
    val stopReason: String?,
)
