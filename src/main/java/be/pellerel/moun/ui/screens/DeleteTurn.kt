package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Turn

/** Delete a turn from the conversation list. */
internal suspend fun deleteTurn(
    t: Turn,
    turns: SnapshotStateList<Turn>,
    error: MutableState<String?>,
) {
    try {
        val realId = if (t.id >= 1_000_000) {
            // Locally created — find real id on the server.
            reload(turns)
            // After reload, take the last turn with the same role and content; with no match,
            // return without deleting.
            turns.lastOrNull { it.role == t.role && it.content == t.content }?.id ?: return
        } else {
            t.id
        }
        Api.sendRaw(path = "api/m/assistant?turn=$realId", method = "DELETE")
        // Reload so the list follows the server after the delete.
        reload(turns)
    } catch (e: Exception) {
        // Failures in reload or delete go to error instead of propagating.
        error.value = e.message
    }
}
