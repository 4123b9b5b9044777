package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.RecordingDetail
import be.pellerel.moun.recording.AudioPlayer

/** Uploads a captured photo, optionally pinned to the current playback time, then reloads. */
internal suspend fun submitPhoto(
    detail: RecordingDetail,
    jpeg: ByteArray,
    player: AudioPlayer,
    reload: suspend () -> Unit,
    pin: MutableState<Boolean>,
    error: MutableState<String?>
) {
    try {
        // Passes null when the photo is not pinned to the playback time.
        Api.uploadPhoto(detail.id, jpeg, if (pin.value) player.time.value else null)
        // The reload runs only after the upload succeeds. Either failure is shown through error.
        reload()
    } catch (e: Exception) {
        error.value = e.message
    }
}
