/*
 * Switches a recording's kind to meeting on the server. It then puts the outcome in info and
 * reloads the recording screen state.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Ok
import be.pellerel.moun.data.RecordingDetail
import be.pellerel.moun.recording.AudioPlayer

suspend fun changeKind(recordingId: Int, info: MutableState<String?>, player: AudioPlayer, detail: MutableState<RecordingDetail?>, error: MutableState<String?>, section: MutableState<String?>) {
    info.value = try {
        // Decoding the reply as Ok means a body that does not parse also throws, and so ends in
        // the catch branch.
        Api.json.decodeFromString<Ok>(Api.sendRaw("api/m/recordings/$recordingId/kind", "POST", mapOf("kind" to "meeting")))
        "Nouvelle transcription avec les intervenants, puis compte rendu."
    } catch (e: Exception) {
        // On failure, info shows the exception message, which can be null.
        e.message
    }
    reload(recordingId, player, detail, error, section)
}
