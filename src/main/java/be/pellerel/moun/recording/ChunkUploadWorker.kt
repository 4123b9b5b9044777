package be.pellerel.moun.recording

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import be.pellerel.moun.data.ApiError
import be.pellerel.moun.data.Session
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Envoie une tranche d'une session pendant l'enregistrement (comme FinishWorker.sendMissing
 * pour chacune). Ouvre d'abord la session côté serveur si elle n'a pas encore d'identifiant.
 */
class ChunkUploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val key = inputData.getString("key") ?: return Result.failure()
        val seq = inputData.getInt("seq", -1)
        // A session no longer in the store, or a slice already sent, leaves nothing to do.
        val session = SessionStore.get(key) ?: return Result.success()
        val chunk = session.chunks.firstOrNull { it.seq == seq } ?: return Result.failure()
        if (chunk.uploaded) return Result.success()
        val file = SessionStore.chunkFile(key, seq)
        if (!file.exists()) return Result.failure()
        // Rien ne part sans le consentement à l'IA ; FinishWorker dira pourquoi.
        if (!Session.aiConsent.value) return Result.failure()

        return try {
            // One slice worker at a time opens the session, so parallel slices share one server id.
            val sid = opening.withLock {
                val current = SessionStore.get(key) ?: return Result.success()
                current.sessionId ?: SessionUploads.open(current).sessionId
            } ?: throw ApiError(0, "Réponse invalide du serveur.")
            SessionUploads.putChunk(sid, chunk, file)
            SessionStore.update(key) {
                it.copy(chunks = it.chunks.map { item ->
                    if (item.seq == seq) item.copy(uploaded = true) else item
                })
            }
            // Deleted only once the store marks the slice sent, as in FinishWorker.sendMissing.
            file.delete()
            Result.success()
        } catch (e: ApiError) {
            if (SessionUploads.retryable(e)) Result.retry() else Result.failure()
        }
    }

    private companion object {
        val opening = Mutex()
    }
}
