/*
 * Posts a drafted note for a recording while holding busy true, and stores any exception message
 * in error.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Created
import be.pellerel.moun.data.RecordingDetail
import be.pellerel.moun.recording.AudioPlayer

/** Sends the drafted note to the backend, then clears the draft + reloads. */
internal suspend fun submitNote(
    detail: RecordingDetail,
    reload: suspend () -> Unit,
    busy: MutableState<Boolean>,
    player: AudioPlayer,
    text: MutableState<String>,
    pin: MutableState<Boolean>,
    error: MutableState<String?>
) {
    busy.value = true
    try {
        val payload = buildMap<String, Any?> {
            put("body", text.value)
            // Only a pinned note carries atS, which is the player's current time.
            if (pin.value) {
                put("atS", player.time.value)
            }
        }
        val raw = Api.sendRaw("api/m/recordings/${detail.id}/notes", "POST", payload)
        Api.json.decodeFromString<Created>(raw)
        // The draft is cleared only after a decoded reply, so a failed send keeps the text.
        text.value = ""
        reload()
    } catch (e: Exception) {
        error.value = e.message
    }
    // This runs after the catch, so busy also clears on a caught failure.
    busy.value = false
}
