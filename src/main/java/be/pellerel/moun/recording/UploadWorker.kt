package be.pellerel.moun.recording

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import be.pellerel.moun.R
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.ApiError
import be.pellerel.moun.data.Session
import be.pellerel.moun.reminders.Reminders
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType

/**
 * Envoi d'un enregistrement au serveur, en arriere-plan.
 *
 * Travaille en PREMIER PLAN (notification persistante), d'ou la foregroundInfo.
 */
class UploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Without an id there is no capture, so this failure carries no title or kind.
        val id = inputData.getString("id") ?: return Result.failure()
        val capture = CaptureStore.get(id)
            ?: return Result.failure(workDataOf("error" to "Enregistrement introuvable sur le téléphone."))
        val file = CaptureStore.file(capture.fileName)
        if (!file.exists()) return Result.failure(workDataOf("error" to "Fichier audio absent du téléphone."))

        // Checked before setForeground, so a refused upload never shows the notification.
        if (!Session.aiConsent.value) {
            // Echec DEFINITIF sur le poste : inutile de retenter sans le consentement.
            return Result.failure(out(capture,
                "Accepte d'abord l'envoi de tes données aux services d'IA dans l'app. " +
                "L'enregistrement reste sur le téléphone."
            ))
        }

        // En premier plan des le debut ; un echec d'elevation est ignore.
        runCatching { setForeground(foregroundInfo(capture.displayTitle, 0)) }
        setProgress(workDataOf("progress" to 0f, "title" to capture.displayTitle))

        // If total is 0 the ratio is NaN or infinite.
        val body = ProgressBody(file, Capture.contentType(capture.sourceName ?: capture.fileName).toMediaType()) { sent, total ->
            setProgressAsync(workDataOf(
                "progress" to (sent.toFloat() / total), "title" to capture.displayTitle))
        }
        val recordingId = try {
            // Le nom du fichier est encode : OkHttp interdit les caracteres non ASCII dans
            // une VALEUR d'en-tete.
            val responseBody = Api.execute(
                Api.authorized("api/recordings/upload")
                    .header("X-Filename", java.net.URLEncoder.encode(
                            capture.sourceName ?: "enregistrement.m4a", "UTF-8").replace("+", "%20"))
                    .header("X-Recording", capture.metaHeader())
                    .post(body)
                    .build(),
            )
            Api.json.parseToJsonElement(responseBody).jsonObject["id"]?.jsonPrimitive?.int
                ?: throw ApiError(0, "Réponse invalide du serveur.")
        } catch (error: ApiError) {
            return when {
                // Réseau coupé ou serveur indisponible un moment : on retente, au plus 6 tentatives.
                SessionUploads.retryable(error) && runAttemptCount < 6 -> Result.retry()
                error.code == 413 -> Result.failure(out(capture, "Fichier trop lourd pour le serveur."))
                else -> Result.failure(out(capture, error.message + " L'enregistrement reste sur le téléphone."))
            }
        }

        // Photos prises pendant l'enregistrement, envoyees apres le fichier audio. Echecs
        // silencieux : un mauvais cliche ne doit pas faire echouer tout l'envoi.
        capture.photos.forEach { photo ->
            val photoFile = CaptureStore.file(photo.fileName)
            if (photoFile.exists()) {
                runCatching {
                    Api.uploadPhoto(recordingId, photoFile.readBytes(), photo.atS)
                }
            }
        }

        // Reached only after the audio upload succeeded; failed photos do not prevent deletion.
        CaptureStore.delete(capture)
        // Ce nouvel enregistrement peut porter des rappels : rafraichit les notifications de
        // l'appareil.
        Reminders.syncSoon(applicationContext, 60)
        // Remonte l'id serveur.
        return Result.success(workDataOf(
            "recordingId" to recordingId,
            "title" to capture.displayTitle,
            "kind" to capture.kind,
            "finishedAt" to System.currentTimeMillis(),
        ))
    }

    private fun out(capture: Capture, error: String): Data =
        workDataOf("error" to error, "title" to capture.displayTitle, "kind" to capture.kind)

    /**
     * There is no capture to read here, so it uses a generic title.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo =
        foregroundInfo("Enregistrement", 0)

    private fun foregroundInfo(title: String, percent: Int): ForegroundInfo {
        val notification = NotificationCompat.Builder(applicationContext, "upload")
            .setSmallIcon(R.drawable.ic_stat_moun)
            .setContentTitle("Envoi de « $title »")
            .setProgress(100, percent, percent == 0)
            .setOngoing(true)
            .setSilent(true)
            .build()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // id here is the worker's own UUID, not the input "id", so each upload work gets its
            // own notification id.
            ForegroundInfo(id.hashCode(), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(id.hashCode(), notification)
        }
    }
}
