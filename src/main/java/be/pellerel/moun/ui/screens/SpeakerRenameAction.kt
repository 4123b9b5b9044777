package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState

import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Ok
import be.pellerel.moun.data.RecordingDetail

/** Renames a speaker of the transcript, then reloads the detail: POST the rename via [Api]
 * (best effort, failures are ignored), clear [renaming], then await [reload]
 * (the detail refetcher). */
internal class SpeakerRenameAction(
    private val reload: suspend () -> Unit,
    private val detail: RecordingDetail,
    private val key: String,
    private val name: MutableState<String>,
    private val asContact: MutableState<Boolean>,
    private val renaming: MutableState<String?>,
) {
  suspend fun run() {
      // Network and decode failures are both swallowed, so the steps below always run.
      runCatching {
        Api.sendRaw(
          "api/m/recordings/${detail.id}/speakers", "POST",
          mapOf("key" to key, "name" to name.value, "contact" to asContact.value),
        ).let { Api.json.decodeFromString(Ok.serializer(), it) }
      }
      // Cleared whatever the POST result, and before the reload is awaited.
      renaming.value = null
      // Runs even after a failed rename, so the detail reflects the server's state.
      reload()
  }
}
