package be.pellerel.moun.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import be.pellerel.moun.recording.Capture
import be.pellerel.moun.recording.CaptureStore
import be.pellerel.moun.recording.RecordKind
import be.pellerel.moun.recording.Recorder
import be.pellerel.moun.recording.SessionUploads
import java.io.FileNotFoundException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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

/**
 * Copie le fichier choisi dans le dossier Moun et en fait une prise à relire : son nom d'origine,
 * sa durée (métadonnée ; 0 si inconnue) et le préréglage [kind].
 */
internal suspend fun importAudio(context: Context, uri: Uri, kind: RecordKind): Capture = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null }
        ?: uri.lastPathSegment ?: "audio"
    val id = UUID.randomUUID().toString()
    // The copy keeps the original extension, which gives the upload its content type.
    val file = CaptureStore.file("$id.${name.substringAfterLast('.', "m4a").lowercase()}")
    (resolver.openInputStream(uri) ?: throw FileNotFoundException(name)).use { input ->
        file.outputStream().use { input.copyTo(it) }
    }
    Capture(
        id = id,
        kind = kind.raw,
        fileName = file.name,
        startedAt = System.currentTimeMillis(),
        durationS = SessionUploads.durationOf(file) ?: 0.0,
        sourceName = name,
    )
}
