/*
 * Builds one observable list of upload jobs by merging stored captures and stopped note sessions
 * with the WorkManager state of their upload requests. init starts three collectors on the main
 * thread, and each of them triggers a full rebuild. A rebuild runs when capture work infos or
 * session work infos are emitted, or when SessionStore changes, and it publishes a fresh list to
 * jobs. send enqueues capture uploads with the shared tag and a "capture:" tag, and rebuild uses
 * those tags to match work back to captures. A recent successful upload is also reported once
 * through justUploaded.
 */
package be.pellerel.moun.recording

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** État de transfert d'une capture téléversée en arrière-plan. */
object Uploads {
    enum class JobState { Queued, Uploading, Done, Failed }

    /**
     * Keyed by capture id or session clientKey. progress comes from the worker or the session and
     * is set to 1f when a capture is done.
     */
    data class Job(
        val id: String,
        val title: String,
        val kind: String,
        val progress: Float = 0f,
        val state: JobState = JobState.Queued,
        val recordingId: Int? = null,
        val error: String? = null,
        /** Job issu d'une session (SessionStore) plutôt que d'une capture. */
        val session: Boolean = false,
        /** Session arrêtée, pas encore envoyée. */
        val awaitingReview: Boolean = false,
        /** L'envoi reprend après un premier essai. */
        val resuming: Boolean = false,
        /** Chunks déjà envoyés, sur le total. */
        val chunksDone: Int = 0,
        val chunksTotal: Int = 0,
    )

    /**
     * Every capture request carries this tag, and init observes all of them through it.
     */
    private const val TAG = "moun-upload"

    private val _jobs = MutableStateFlow<List<Job>>(emptyList())
    val jobs: StateFlow<List<Job>> = _jobs
    /** Id d'enregistrement dont l'envoi vient de se terminer. */
    val justUploaded = MutableStateFlow<Int?>(null)
    /**
     * Holds the capture ids and finish keys already reported. rebuild sees the same SUCCEEDED
     * infos again and again, and without this set the same recording would be emitted repeatedly.
     */
    private val seenDone = mutableSetOf<String>()
    /**
     * Main dispatcher keeps the collectors and rebuild on one thread, since the fields below and
     * seenDone are not synchronized. SupervisorJob stops one failing collector from cancelling the
     * others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Latest snapshot from each flow, kept so that an emission from one flow can rebuild using the
     * other flow's last value.
     */
    private var captureInfos: List<WorkInfo> = emptyList()
    private var sessionInfos: List<WorkInfo> = emptyList()

    /**
     * Each call launches three new collectors, so it is meant to run once before jobs reflects
     * anything.
     */
    fun init(context: Context) {
        val wm = WorkManager.getInstance(context)
        scope.launch {
            wm.getWorkInfosByTagFlow(TAG).collect {
                captureInfos = it
                rebuild()
            }
        }
        scope.launch {
            wm.getWorkInfosByTagFlow(SessionUploads.TAG).collect {
                sessionInfos = it
                rebuild()
            }
        }
        // Toute modification du SessionStore reconstruit la file.
        scope.launch { SessionStore.changed.collect { rebuild() } }
    }

    private fun rebuild() {
        // Insertion order is kept, so captures come before sessions. Overwriting an id replaces
        // the job without moving it.
        val byId = linkedMapOf<String, Job>()

        // 1. Captures en attente d'envoi (local-first), indépendamment de l'état de WorkManager.
        val captures = CaptureStore.all().associateBy { it.id }
        // Every stored capture starts out as Failed, "awaiting send". Step 2 overwrites the ones
        // with tagged work, so only captures with no request stay in this state.
        captures.values.forEach { c ->
            byId[c.id] = Job(c.id, c.displayTitle, c.kind, state = JobState.Failed, error = "En attente d'envoi.")
        }

        // 2. Par-dessus, l'etat reel d'envoi (progression / succes / echec / nouvel essai).
        captureInfos.sortedBy { it.progress.getLong("at", 0) }.forEach { info ->
            val id = info.tags.firstOrNull { it.startsWith("capture:") }?.removePrefix("capture:")
                ?: return@forEach
            // Infos are sorted by the "at" progress value and then written over byId. When several
            // requests share a capture id, the one with the largest "at" wins, and a missing "at"
            // counts as 0. A capture already gone from CaptureStore takes its title from output
            // data, then progress, then a default.
            val capture = captures[id]
            val title = capture?.displayTitle
                ?: info.outputData.getString("title")
                ?: info.progress.getString("title")
                ?: "Enregistrement"
            val kind = capture?.kind ?: (info.outputData.getString("kind") ?: "meeting")
            byId[id] = when (info.state) {
                WorkInfo.State.RUNNING -> Job(
                    id, title, kind, info.progress.getFloat("progress", 0f), JobState.Uploading,
                )
                // A runAttemptCount above 0 means an attempt already ran and the work was
                // re-enqueued, so a retry message is shown.
                WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED -> Job(
                    id, title, kind, state = JobState.Queued,
                    error = if (info.runAttemptCount > 0) "Réseau coupé, nouvel essai automatique."
                    else null,
                )
                WorkInfo.State.SUCCEEDED -> {
                    val rid = info.outputData.getInt("recordingId", 0)
                    // The order of the checks matters. With rid 42 and finishedAt 45 s ago, 42 is
                    // emitted. At 70 s ago nothing is emitted, but the id is still added to
                    // seenDone, because add runs before the time check.
                    if (rid > 0 && seenDone.add(id) &&
                        info.outputData.getLong("finishedAt", 0L) > System.currentTimeMillis() - 60_000
                    ) justUploaded.value = rid
                    Job(id, title, kind, 1f, JobState.Done, recordingId = rid)
                }
                // The worker's "error" output is preferred over the generic message.
                WorkInfo.State.FAILED, WorkInfo.State.CANCELLED -> Job(
                    id, title, kind, state = JobState.Failed,
                    error = info.outputData.getString("error") ?: "Envoi interrompu.",
                )
            }
        }
        // Sessions are written after captures, so a session sharing an id with a capture replaces
        // that capture's job.
        rebuildSessions(sessionInfos, byId)
        _jobs.value = byId.values.toList()
    }

    /** Sessions de notes : seules les sessions arrêtées apparaissent dans la file. */
    private fun rebuildSessions(infos: List<WorkInfo>, byId: LinkedHashMap<String, Job>) {
        val finishes = infos.filter { info -> info.tags.any { it.startsWith("finish:") } }
        // Sessions that are not stopped never appear in the list.
        SessionStore.pending().filter { it.stopped }.forEach { s ->
            val id = s.clientKey
            if (!s.sent) {
                // Pas encore envoyée : en attente de revue.
                byId[id] = Job(
                    id, s.displayTitle, s.kind, s.progress, JobState.Queued, session = true,
                    awaitingReview = true,
                    chunksDone = s.uploadedCount, chunksTotal = s.chunks.size,
                    error = s.stopReason,
                )
            } else {
                // When several finish requests exist, the one with the most run attempts is used.
                // If there are none, finish is null and the session falls to the Failed branch.
                val finish = finishes.filter { SessionUploads.finishTag(id) in it.tags }
                    .maxByOrNull { it.runAttemptCount }
                // Dès qu'un essai a démarré, l'envoi est marqué comme une reprise.
                val resuming = s.closed || (finish?.runAttemptCount ?: 0) > 0
                when (finish?.state) {
                    WorkInfo.State.RUNNING -> byId[id] = Job(
                        id, s.displayTitle, s.kind, s.progress, JobState.Uploading,
                        session = true, resuming = resuming,
                        chunksDone = s.uploadedCount, chunksTotal = s.chunks.size,
                        error = s.error,
                    )
                    WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED -> byId[id] = Job(
                        id, s.displayTitle, s.kind, s.progress, state = JobState.Queued, session = true,
                        resuming = resuming, chunksDone = s.uploadedCount, chunksTotal = s.chunks.size,
                        error = s.error,
                    )
                    // Nothing is written, so a finished session leaves the list.
                    WorkInfo.State.SUCCEEDED -> { /* creee : sortie de la liste */ }
                    else -> byId[id] = Job(
                        id, s.displayTitle, s.kind, s.progress, state = JobState.Failed, session = true,
                        chunksDone = s.uploadedCount, chunksTotal = s.chunks.size,
                        error = s.error ?: "Envoi interrompu.",
                    )
                }
            }
        }
        // Envoi de session réussi : le signaler une seule fois s'il est récent.
        finishes.filter { it.state == WorkInfo.State.SUCCEEDED }.forEach { info ->
            val key = info.tags.firstOrNull { it.startsWith("finish:") }?.removePrefix("finish:") ?: return@forEach
            // Uses the same seenDone set and the same 60-second window as captures, keyed by the
            // finish key.
            val rid = info.outputData.getInt("recordingId", 0)
            if (rid > 0 && seenDone.add(key) &&
                info.outputData.getLong("finishedAt", 0L) > System.currentTimeMillis() - 60_000
            ) justUploaded.value = rid
        }
    }

    fun send(context: Context, capture: Capture) {
        // Saving first means the capture shows in step 1 even if the enqueue below never runs.
        CaptureStore.save(capture) // local-first : persisté avant tout envoi
        val work = OneTimeWorkRequestBuilder<UploadWorker>()
            .setInputData(workDataOf("id" to capture.id))
            .addTag(TAG)
            .addTag("capture:${capture.id}")
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // REPLACE cancels any request already queued for this capture and starts over. Retries
        // wait about 30 s, then double, and only run while connected.
        WorkManager.getInstance(context)
            .enqueueUniqueWork("upload-${capture.id}", ExistingWorkPolicy.REPLACE, work)
    }

    /** Nouvel envoi manuel : une session repasse par SessionUploads.finish, une capture
     *  est renvoyée. */
    fun retry(context: Context, id: String) {
        // The session store is checked first, so an id found in both stores is retried as a
        // session. An id found in neither does nothing.
        if (SessionStore.get(id) != null) {
            SessionUploads.finish(context, id)
        } else {
            CaptureStore.get(id)?.let { send(context, it) }
        }
    }

    /** Abandon manuel d'un envoi de session. */
    fun abandon(context: Context, id: String) {
        // Only delegates; the job list updates through the SessionStore or WorkManager flows
        // observed in init.
        SessionUploads.abandon(context, id)
    }
}
