/*
 * Asks the server to retry a recording. It puts a confirmation or the exception message in info,
 * then reloads.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.RecordingDetail
import be.pellerel.moun.recording.AudioPlayer

suspend fun retryRecording(recordingId: Int, d: RecordingDetail, retrying: MutableState<Boolean>, info: MutableState<String?>, player: AudioPlayer, detail: MutableState<RecordingDetail?>, error: MutableState<String?>, section: MutableState<String?>) {
    // The flag is raised before the request and is not cleared in this function.
    retrying.value = true
    // The path uses d.id rather than recordingId. The reply body is not decoded, so only a thrown
    // exception counts as failure.
    info.value = try { Api.sendRaw("api/recordings/${d.id}/retry"); "Remis dans la file : la transcription reprend." } catch (e: Exception) { e.message }
    reload(recordingId, player, detail, error, section)
}
