package be.pellerel.moun.recording

import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo
import android.media.MediaMetadataRetriever
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import be.pellerel.moun.R
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.ApiError
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fait passer un enregistrement par la file d'envoi.
 *
 *  1. ouvrir la session                   POST /api/recordings/sessions
 *  2. envoyer les tranches                PUT …/sessions/<id>/chunks/<seq>
 *  3. demander l'assemblage               (FinishWorker)
 *
 * L'état vit dans [SessionStore].
 */
object SessionUploads {

  const val TAG = "moun-session"

  /** Un seul à la fois. */
  val serial = Dispatchers.IO.limitedParallelism(1)
  /**
   * SupervisorJob keeps one failed launch from cancelling the others in this scope.
   */
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  fun chunksTag(key: String) = "chunks:$key"
  fun finishTag(key: String) = "finish:$key"

  private val online = Constraints.Builder()
    .setRequiredNetworkType(NetworkType.CONNECTED)
    .build()

  /** Enfile l'envoi d'une tranche, sans doublon. */
  fun enqueueChunk(context: Context, key: String, seq: Int) {
    val request = OneTimeWorkRequestBuilder<ChunkUploadWorker>()
      .setInputData(workDataOf("key" to key, "seq" to seq))
      .addTag(TAG)
      .addTag(chunksTag(key))
      .setConstraints(online)
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 20, TimeUnit.SECONDS)
      .build()
    // KEEP makes a repeat call for the same key and seq a no-op while that chunk's work is still
    // pending or running, so each chunk is uploaded by only one worker at a time.
    WorkManager.getInstance(context)
      .enqueueUniqueWork("upload-$key-$seq", ExistingWorkPolicy.KEEP, request)
  }

  /** Marque la session comme envoyée et demande l'assemblage. */
  fun finish(context: Context, key: String) {
    // sent is stored before the work is queued, so if the process dies in between, recover sees
    // sent and calls finish again.
    SessionStore.update(key) { it.copy(sent = true) }
    val request = OneTimeWorkRequestBuilder<FinishWorker>()
      .setInputData(workDataOf("key" to key))
      .addTag(TAG)
      .addTag(finishTag(key))
      .setConstraints(online)
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 20, TimeUnit.SECONDS)
      .build()
    // REPLACE drops any earlier assembly request for this key, so only the latest call's work
    // runs.
    WorkManager.getInstance(context)
      .enqueueUniqueWork("finish-$key", ExistingWorkPolicy.REPLACE, request)
  }

  /**
   * L'utilisateur jette l'enregistrement : on coupe l'envoi et on oublie la
   * session. Si le serveur l'avait ouverte, on lui demande de la supprimer
   * aussi.
   */
  fun abandon(context: Context, key: String) {
    val workManager = WorkManager.getInstance(context)
    workManager.cancelAllWorkByTag(chunksTag(key))
    workManager.cancelAllWorkByTag(finishTag(key))

    // The session is read before it is deleted because its server id is still needed below.
    val session = SessionStore.get(key)
    SessionStore.delete(key)
    if (Recorder.finishedSession.value?.clientKey == key) {
      Recorder.finishedSession.value = null
    }

    // Without a server id, the session was never opened remotely and there is nothing to delete
    // there.
    val serverId = session?.sessionId ?: return
    scope.launch {
      // A failed DELETE is dropped and not retried, because the local session is already gone.
      runCatching {
        Api.sendRaw("api/recordings/sessions/$serverId", method = "DELETE")
      }
    }
  }

  /**
   * Reprend les sessions en attente : nettoie les fichiers orphelins, ferme
   * les enregistrements interrompus et relance l'assemblage.
   */
  fun recover(context: Context) {
    scope.launch(serial) {
      for (session in SessionStore.pending()) {
        // L'enregistrement en cours n'est pas à « récupérer » : le service le
        // poursuit.
        if (session.clientKey == Recorder.currentKey && Recorder.isActive) continue

        var current = session
        if (!current.stopped) {
          // Fichiers de tranche que la session ne connaît pas : restes d'une
          // écriture interrompue.
          SessionStore.folder
            .listFiles { file ->
              file.name.startsWith("${current.clientKey}-") && file.name.endsWith(".m4a")
            }
            ?.filter { file -> current.chunks.none { it.fileName == file.name } }
            ?.forEach { it.delete() }

          if (current.chunks.isEmpty()) {
            SessionStore.delete(current.clientKey)
            continue
          }

          // Un enregistrement que l'app n'a pas fermé proprement s'arrête ici,
          // complet jusqu'à la dernière tranche écrite.
          current = SessionStore.update(current.clientKey) {
            // The duration is rebuilt from the written chunks, e.g. 60.0 + 60.0 + 12.5 gives 132.5
            // s. An existing stopReason is kept. If the session disappeared meanwhile, update
            // gives null and the loop moves on.
            it.copy(
              durationS = it.chunks.sumOf { chunk -> chunk.durationS },
              stopped = true,
              sent = it.sent || it.autoSend,
              stopReason = it.stopReason
                ?: "Enregistrement interrompu : l'app s'est arrêtée. Ce qui a été capté est gardé.",
            )
          } ?: continue
        }
        // Sessions that are neither sent nor autoSend stay stopped and wait for the user.
        if (current.sent) {
          finish(context, current.clientKey)
        } else if (current.autoSend) {
          finish(context, current.clientKey)
        }
      }

      // This runs only after every pending session in this pass has been stopped, deleted or
      // queued.
      Recorder.restorePendingReview()
    }
  }

  // -------------------------------------------------------------------- //
  // Les appels eux-mêmes
  // -------------------------------------------------------------------- //

  /** Ouvre la session côté serveur et note son identifiant. */
  suspend fun open(session: CaptureSession): CaptureSession = withContext(Dispatchers.IO) {
    val response = Api.sendRaw(
      path = "api/recordings/sessions",
      method = "POST",
      body = session.openBody(),
    )
    val opened = Api.json.decodeFromString(SessionOpened.serializer(), response)
    // The local title and event win, and the server values only fill gaps. If the store no longer
    // holds the session, only the id and live are set on the given copy.
    SessionStore.update(session.clientKey) {
      it.copy(
        sessionId = opened.id,
        title = it.title.ifEmpty { opened.title ?: "" },
        eventId = it.eventId ?: opened.event?.id,
        eventTitle = it.eventTitle ?: opened.event?.title,
        live = opened.live,
      )
    } ?: session.copy(sessionId = opened.id, live = opened.live)
  }

  /** Envoie une tranche audio avec sa durée et son instant dans la session. */
  suspend fun putChunk(
    sessionId: Int,
    chunk: CaptureSession.Chunk,
    file: File,
  ): String = withContext(Dispatchers.IO) {
    // Locale.ROOT keeps the dot as the decimal separator. 12.5 is sent as "12.500", where a French
    // locale would give "12,500".
    val request = Api.authorized("api/recordings/sessions/$sessionId/chunks/${chunk.seq}")
      .header("Content-Type", "audio/mp4")
      .header(
        "X-Chunk-Duration",
        String.format(Locale.ROOT, "%.3f", chunk.durationS),
      )
      .header(
        "X-Chunk-Start",
        String.format(Locale.ROOT, "%.3f", chunk.startS),
      )
    // Envoyé depuis le fichier : la tranche n'est jamais chargée entière en
    // mémoire.
    val body = file.asRequestBody("audio/mp4".toMediaType())
    Api.execute(request.put(body).build())
  }

  /** Durée réelle d'un fichier (métadonnée), en secondes ; null si inconnue. */
  fun durationOf(file: File): Double? = runCatching {
    MediaMetadataRetriever().use { mmr ->
      mmr.setDataSource(file.absolutePath)
      // The metadata is in milliseconds, so "132500" gives 132.5. A read failure, a missing value
      // or zero gives null.
      mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        ?.toDoubleOrNull()
        ?.div(1000)
    }
  }.getOrNull()?.takeIf { it > 0 }

  // -------------------------------------------------------------------- //
  // Notification et démarrage en avant-plan
  // -------------------------------------------------------------------- //

  fun progressNotification(
    context: Context,
    title: String,
    done: Int,
    total: Int,
    assembling: Boolean,
  ): Notification = NotificationCompat.Builder(context, "upload")
    .setSmallIcon(R.drawable.ic_stat_moun)
    .setContentTitle("Envoi de « $title »")
    .setContentText(
      when {
        assembling -> "Assemblage sur le serveur"
        total > 0 -> "$done tranche${if (done > 1) "s" else ""} sur $total"
        else -> "Préparation"
      },
    )
    .setProgress(100, if (total > 0) done * 100 / total else 0, assembling || total == 0)
    .setOngoing(true)
    .setSilent(true)
    .build()

  fun foreground(context: Context, workId: Int, notification: Notification): ForegroundInfo =
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
      ForegroundInfo(
        workId,
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
      )
    } else {
      ForegroundInfo(workId, notification)
    }

  /** Une erreur qui vaut la peine de réessayer ? (réseau, 5xx, limitation). */
  fun retryable(e: ApiError): Boolean =
    e.code == 0 || e.code == 408 || e.code == 425 || e.code == 429 || e.code in 500..599
}
