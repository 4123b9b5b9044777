package be.pellerel.moun.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import be.pellerel.moun.recording.RecordKind
import be.pellerel.moun.recording.Recorder

/** Importe un fichier audio choisi et le publie comme prise terminée. */
internal suspend fun importPickedAudio(
    context: Context,
    uri: Uri,
    importError: MutableState<String?>,
    kind: State<RecordKind>
) {
    // Cleared first so an earlier error does not stay after a successful import.
    importError.value = null
    try {
        // finished changes only if importAudio returns.
        Recorder.finished.value = importAudio(context, uri, kind.value)
    } catch (e: Exception) {
        importError.value = "Fichier illisible : ${e.message}"
    }
}
