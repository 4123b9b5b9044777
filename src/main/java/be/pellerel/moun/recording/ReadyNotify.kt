package be.pellerel.moun.recording

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import be.pellerel.moun.R

/** Notification « enregistrement prêt » : un toucher l'ouvre dans l'app. */
object ReadyNotify {
    fun schedule(context: Context, recordingId: Int, title: String) {
        // The launcher activity with MainActivity.ACTION_OPEN_RECORDING and its
        // EXTRA_RECORDING_ID, given by value so the workers do not depend on the activity.
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.setAction("be.pellerel.moun.OPEN_RECORDING")
            ?.putExtra("recordingId", recordingId)
        val notification = NotificationCompat.Builder(context, "ready")
            .setSmallIcon(R.drawable.ic_stat_moun)
            .setContentTitle("« $title » est prêt")
            .setContentText("Touche pour l'ouvrir.")
            .setAutoCancel(true)
            .apply {
                open?.let {
                    setContentIntent(PendingIntent.getActivity(
                        context, recordingId, it,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ))
                }
            }
            .build()
        NotificationManagerCompat.from(context).notify("ready", recordingId, notification)
    }
}
