/*
 * Flips a recording's starred flag on the server, then reloads the recording screen state whatever
 * the outcome.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Ok
import be.pellerel.moun.data.RecordingDetail
import be.pellerel.moun.recording.AudioPlayer

suspend fun toggleStarred(recordingId: Int, d: RecordingDetail, player: AudioPlayer, detail: MutableState<RecordingDetail?>, error: MutableState<String?>, section: MutableState<String?>) {
    // A failed update is ignored; the screen is reloaded either way.
    runCatching {
        // The value sent is the negation of the d snapshot passed in. For example, d.starred false
        // sends starred true, whatever the server currently holds.
        Api.json.decodeFromString<Ok>(Api.sendRaw("api/m/recordings/$recordingId", "PATCH", mapOf("starred" to !d.starred)))
    }
    reload(recordingId, player, detail, error, section)
}
