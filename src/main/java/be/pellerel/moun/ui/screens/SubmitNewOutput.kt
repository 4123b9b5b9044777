/*
 * Creates an output of the given kind on a recording from the template and objective fields, then
 * calls onDone and onClose; failures are stored in error.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Created

internal suspend fun submitNewOutput(
    recordingId: Int,
    kind: String,
    onDone: () -> Unit,
    onClose: () -> Unit,
    template: MutableState<String>,
    objective: MutableState<String>,
    error: MutableState<String?>
) {
    try {
        val raw = Api.sendRaw(
            "api/m/recordings/$recordingId/outputs",
            "POST",
            mapOf(
                "kind" to kind,
                "template" to template.value,
                "objective" to objective.value
            )
        )
        // The decoded Created is discarded; decoding only makes a malformed reply throw before
        // onDone runs.
        Api.json.decodeFromString<Created>(raw)
        onDone()
        onClose()
    } catch (e: Exception) {
        error.value = e.message
    }
}
