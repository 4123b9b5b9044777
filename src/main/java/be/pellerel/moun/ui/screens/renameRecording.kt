/*
 * Sends the current newTitle value as the recording's title in a PATCH request, then reloads the
 * recording screen state.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Ok
import be.pellerel.moun.data.RecordingDetail
import be.pellerel.moun.recording.AudioPlayer

suspend fun renameRecording(recordingId: Int, newTitle: MutableState<String>, player: AudioPlayer, detail: MutableState<RecordingDetail?>, error: MutableState<String?>, section: MutableState<String?>) {
    // A failed update is ignored; the screen is reloaded either way.
    runCatching {
        // newTitle is read when the request is built, not captured earlier. A reply that does not
        // decode as Ok also counts as a failure.
        Api.json.decodeFromString<Ok>(Api.sendRaw("api/m/recordings/$recordingId", "PATCH", mapOf("title" to newTitle.value)))
    }
    reload(recordingId, player, detail, error, section)
}
