/*
 * Raises the busy flag, builds the request map from the editor's state, and sends it; success
 * calls saved then onClose, while a caught exception's message goes into error.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import be.pellerel.moun.data.AgendaEvent
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Created
import be.pellerel.moun.data.Ok
import java.time.LocalDateTime

// The PATCH/POST submission for EventEditorSheet: updates an existing event or creates a new one.
internal suspend fun saveEvent(
    event: AgendaEvent?,
    saved: () -> Unit,
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
    allDay: MutableState<Boolean>,
    begins: MutableState<LocalDateTime>,
    title: MutableState<String>,
    location: MutableState<String>,
    notes: MutableState<String>,
    ends: MutableState<LocalDateTime>,
    error: MutableState<String?>,
) {
    busy.value = true
    // For all-day events the start is cut to midnight, so 14:30 on a date is sent as 00:00.
    val start = if (allDay.value) begins.value.toLocalDate().atStartOfDay() else begins.value
    // All-day events send endsAt as null, so no end time goes out.
    val body = mapOf(
        "title" to title.value,
        "startsAt" to start.toIso(),
        "allDay" to allDay.value,
        "location" to location.value,
        "notes" to notes.value,
        "endsAt" to if (allDay.value) null else ends.value.toIso()
    )
    try {
        // Decoding the reply means an unexpected response throws into the catch instead of closing
        // the editor.
        if (event != null) Api.json.decodeFromString(Ok.serializer(), Api.sendRaw("api/m/events/${event.id}", "PATCH", body))
        else Api.json.decodeFromString(Created.serializer(), Api.sendRaw("api/m/events", "POST", body))
        saved(); onClose()
    } catch (e: Exception) {
        error.value = e.message
    }
    // Reached after success or a caught exception, so the busy flag is cleared on both paths.
    busy.value = false
}
