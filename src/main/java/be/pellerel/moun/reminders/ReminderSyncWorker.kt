package be.pellerel.moun.reminders

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Relit les rappels en arrière-plan (Reminders.syncSoon). */
class ReminderSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // A failed read keeps the alarms already armed; the next sync tries again.
        return try {
            Reminders.sync(applicationContext)
            Result.success()
        } catch (e: Exception) {
            Result.failure()
        }
    }
}
