/*
 * Finishes a stopped recording session in the background. It takes over slice uploads from the
 * per-chunk jobs and sends every slice not yet marked uploaded. It then calls finish on the
 * server, resending any slices the server reports missing, and polls until the assembled recording
 * has an id before attaching photos. SessionStore, keyed by the input "key", holds the shared
 * session state, and the worker rereads it after each network step. If the session has vanished,
 * the worker returns success. Network and assembly failures become retries until 60 attempts,
 * after which the error is stored on the session and returned as failure data.
 */
package be.pellerel.moun.recording

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.ApiError
import be.pellerel.moun.data.Session
import be.pellerel.moun.reminders.Reminders
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

/**
 * Uploads the slices the server still lacks for a stopped session, calls
 * `finish`, waits for the assembled recording and then attaches the photos.
 */
class FinishWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Without a key there is nothing to look up, so the work fails outright, whereas a missing
        // session counts as already done.
        val key = inputData.getString("key") ?: return Result.failure()
        val initial = SessionStore.get(key) ?: return Result.success()
        val title = initial.displayTitle

        try {
            // Only sessions that are both stopped and sent are finished; any other state ends with
            // success, so WorkManager does not retry it.
            if (!(initial.stopped && initial.sent)) return Result.success()
            // Without AI consent, the message is stored on the session and the job fails without a
            // retry.
            if (!Session.aiConsent.value) {
                SessionStore.update(key) {
                    it.copy(error = "Accepte d'abord l'envoi de tes données aux services d'IA dans l'app. L'enregistrement reste sur le téléphone.")
                }
                return Result.failure()
            }
            // Cancels the per-chunk upload jobs so they stop competing with sendMissing for the
            // same slice files.
            WorkManager.getInstance(applicationContext).cancelAllWorkByTag(SessionUploads.chunksTag(key))
            // Any failure to run in the foreground is ignored, and the work continues without the
            // notification.
            runCatching {
                setForeground(SessionUploads.foreground(
                    applicationContext,
                    id.hashCode(),
                    SessionUploads.progressNotification(
                        applicationContext, title, initial.uploadedCount, initial.chunks.size, assembling = false,
                    ),
                ))
            }
            setProgress(Data.Builder().put("progress", initial.progress).put("title", title).build())

            var session = initial
            // A server session is opened only when none is stored yet, and the returned copy
            // replaces session so later steps see its id.
            val sid = session.sessionId ?: SessionUploads.open(session).also { session = it }.sessionId
                ?: throw ApiError(0, "Réponse invalide du serveur.")

            sendMissing(key, sid, session.chunks.filterNot { it.uploaded }.map { it.seq }, title)
            session = SessionStore.get(key) ?: return Result.success()
            var finish = callFinish(sid, session)
            var attempts = 0
            // attempts counts resend rounds, so finish is called at most four times; if missing is
            // still non-empty after the third resend, attempts reaches 4 and a 409 is thrown.
            while (finish.missing.isNotEmpty()) {
                attempts++
                if (attempts > 3) throw ApiError(409, "Le serveur n'a pas toutes les tranches.")
                sendMissing(key, sid, finish.missing, title)
                session = SessionStore.get(key) ?: return Result.success()
                finish = callFinish(sid, session)
            }

            // The session is marked closed before waiting for assembly.
            SessionStore.update(key) {
                it.copy(closed = true, error = null)
            }
            runCatching {
                setForeground(SessionUploads.foreground(
                    applicationContext,
                    id.hashCode(),
                    SessionUploads.progressNotification(
                        applicationContext, title, 1, 1, assembling = true,
                    ),
                ))
            }

            // The finish answer may already carry the id; otherwise the server is polled.
            val recordingId = finish.recordingId ?: waitForRecording(sid)
            session = SessionStore.get(key) ?: return Result.success()

            // Photos are uploaded only once the recording exists; a failed
            // photo upload never blocks the result.
            session.photos.forEach { photo ->
                val file = CaptureStore.file(photo.fileName)
                if (!file.exists()) return@forEach
                runCatching { Api.uploadPhoto(recordingId, file.readBytes(), photo.atS) }
            }

            // The id is written before deletion, and the local session then disappears.
            SessionStore.update(key) { it.copy(recordingId = recordingId) }
            SessionStore.delete(key)
            ReadyNotify.schedule(applicationContext, recordingId, session.displayTitle)
            Reminders.syncSoon(applicationContext, 60)

            return Result.success(Data.Builder()
                .put("recordingId", recordingId)
                .put("title", session.displayTitle)
                .put("kind", session.kind)
                .put("finishedAt", System.currentTimeMillis())
                .build())
        } catch (timeout: WaitTimeout) {
            // WaitTimeout retries the whole run; a later run sees closed state but still passes
            // the stopped and sent check again.
            return if (runAttemptCount < 60) {
                Result.retry()
            } else {
                Result.failure(Data.Builder()
                    .put("error", "Assemblage trop long.")
                    .put("title", title)
                    .build())
            }
        } catch (e: ApiError) {
            // Code 0 is reported as a network cut, and any other retryable code as the server
            // being unavailable.
            if (SessionUploads.retryable(e) && runAttemptCount < 60) {
                SessionStore.update(key) {
                    it.copy(
                        error = if (e.code == 0) "Réseau coupé, nouvel essai automatique."
                        else "Serveur indisponible, nouvel essai automatique.",
                    )
                }
                return Result.retry()
            }
            SessionStore.update(key) {
                it.copy(error = "${e.message} L'enregistrement reste sur le téléphone.")
            }
            return Result.failure(Data.Builder()
                .put("error", e.message)
                .put("title", title)
                .build())
        }
    }

    private suspend fun sendMissing(key: String, sid: Int, seqs: List<Int>, title: String) {
        // Sorting sends slices in ascending seq order regardless of the order the server listed
        // them.
        seqs.sorted().forEach { seq ->
            val current = SessionStore.get(key) ?: return
            val chunk = current.chunks.firstOrNull { it.seq == seq }
                ?: throw ApiError(410, "La tranche $seq n'est plus sur le téléphone.")
            val file = SessionStore.chunkFile(key, seq)
            // A chunk worker cancelled above may have sent and deleted it meanwhile.
            if (!file.exists() && chunk.uploaded) return@forEach
            if (!file.exists()) throw ApiError(410, "La tranche $seq n'est plus sur le téléphone.")
            SessionUploads.putChunk(sid, chunk, file)
            // The order is upload, mark, then delete, so a slice whose file is gone is never left
            // unmarked after a successful send.
            val updated = SessionStore.update(key) {
                it.copy(chunks = it.chunks.map { item ->
                    if (item.seq == seq) item.copy(uploaded = true) else item
                })
            }
            file.delete()
            updated?.let {
                setProgress(Data.Builder().put("progress", it.progress).put("title", title).build())
                runCatching {
                    setForeground(SessionUploads.foreground(
                        applicationContext,
                        id.hashCode(),
                        SessionUploads.progressNotification(
                            applicationContext, title, it.uploadedCount, it.chunks.size, assembling = false,
                        ),
                    ))
                }
            }
        }
    }

    private suspend fun callFinish(sid: Int, session: CaptureSession): FinishAnswer =
        withContext(Dispatchers.IO) {
            val (code, body) = Api.call(
                Api.authorized("api/recordings/sessions/$sid/finish")
                    .post(Api.jsonBody(session.finishBody()))
                    .build()
            )
            // The body is decoded leniently because it is needed for both 2xx answers and 409
            // answers that list missing slices.
            val answer = runCatching { Api.json.decodeFromString<FinishAnswer>(body) }.getOrNull()
            // For example, 409 with missing [3, 5] returns the answer for resending, while 409
            // with an empty list or an unreadable body throws.
            if (code in 200..299) {
                if (answer == null) throw ApiError(0, "Réponse invalide du serveur.")
            } else if (code != 409 || answer == null || answer.missing.isEmpty()) {
                // A 409 with a list of missing slices is answered by resending them.
                throw ApiError(code, Api.errorOf(code, body))
            }
            answer
        }

    private suspend fun waitForRecording(sid: Int): Int {
        // With a five-minute deadline and a two-second delay before each poll, one run makes about
        // 150 polls.
        val deadline = System.currentTimeMillis() + 5 * 60_000L
        while (System.currentTimeMillis() < deadline) {
            delay(2_000)
            val state = runCatching {
                val body = Api.raw(Api.authorized("api/recordings/sessions/$sid", emptyMap()).get().build())
                Api.json.decodeFromString<SessionState>(body)
            }.getOrElse { if (it is ApiError && !SessionUploads.retryable(it)) throw it else null }
                ?: continue
            state.recordingId?.let { return it }
            // A failed assembly is raised as code 500, and doWork decides through retryable
            // whether to retry it.
            if (state.status == "failed")
                throw ApiError(500, state.error ?: "L'assemblage a échoué.")
        }
        // Reaching the deadline throws WaitTimeout, which doWork turns into a retry while
        // runAttemptCount is below 60.
        throw WaitTimeout()
    }

    /**
     * A private marker exception that separates the polling timeout from ApiError handling in
     * doWork.
     */
    private class WaitTimeout : Exception()
}
