package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import be.pellerel.moun.data.Api

/** Creates a share link for the chosen parts of a recording, valid for [days] days.
 * On success the link goes to [url]; on any failure the message goes to [error]. */
internal class CreateShareLink(
    private val recordingId: Int,
    private val parts: SnapshotStateList<String>,
    private val days: MutableState<Int>,
    private val url: MutableState<String?>,
    private val error: MutableState<String?>,
) {
  suspend fun send() {
      try {
          // toList() copies the parts, so the request body is fixed at send time.
          val body = Api.sendRaw(
              "api/m/recordings/$recordingId/share", "POST",
              mapOf("parts" to parts.toList(), "days" to days.value),
          )
          url.value = Api.json.decodeFromString(ShareCreated.serializer(), body).url
      } catch (e: Exception) {
          // Network and decode failures both land here. The previous link is not this request's.
          url.value = null
          error.value = e.message ?: "Lien non créé."
      }
  }
}
