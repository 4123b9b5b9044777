package be.pellerel.moun.recording

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Passage en fond de l'enregistreur d'appels. */
class CallImportWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // The count is ignored. The worker always reports success, so WorkManager never retries a
        // pass.
        CallImport.scan(applicationContext)
        // Un passage sur déclenchement reprogramme le suivant : l'observation par contenu média
        // s'éteint tout seul dès qu'elle est servie.
        if (inputData.getBoolean("onChange", false)) CallImport.schedule(applicationContext)
        return Result.success()
    }
}
