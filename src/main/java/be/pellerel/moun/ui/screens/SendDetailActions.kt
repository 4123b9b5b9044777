/*
 * Posts the picked action ids, sorted, as tasks on one recording output and reports the outcome
 * through onMessage.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.RecordingDetail
import be.pellerel.moun.data.RecordingOutput

internal suspend fun sendDetailActions(
    detail: RecordingDetail,
    output: RecordingOutput,
    picked: SnapshotStateList<Int>,
    onMessage: (String) -> Unit
) {
    try {
        val raw = Api.sendRaw(
            "api/m/recordings/${detail.id}/tasks", "POST",
            mapOf("outputId" to output.id, "actions" to picked.sorted())
        )
        val added = Api.json.decodeFromString<Added>(raw)
        // The plural s appears only when added exceeds 1, so 0 and 1 stay singular.
        onMessage("${added.added} tâche${if (added.added > 1) "s" else ""} ajoutée${if (added.added > 1) "s" else ""}.")
        // The selection is cleared only after a successful decode, so a failed request keeps the
        // user's picks.
        picked.clear()
    } catch (e: Exception) {
        onMessage(e.message ?: "Erreur")
    }
}
