package be.pellerel.moun.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Session
import be.pellerel.moun.data.iso
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * Les rappels sur l'appareil : une alarme par rappel à venir de GET api/m/reminders, qui affiche
 * sa notification à l'heure dite (ReminderReceiver).
 */
object Reminders {

    /** Clés "kind/id" des alarmes armées, pour retirer celles qui ne sont plus dans la liste. */
    private var armed: Set<String>
        get() = Session.prefsStore.getStringSet("reminders.armed", emptySet()) ?: emptySet()
        set(v) { Session.prefsStore.edit().putStringSet("reminders.armed", v).apply() }

    /** Arme les rappels du compte, dès la connexion. */
    fun schedule(context: Context) = syncSoon(context, 0)

    /**
     * Relit les rappels dans [delaySeconds] secondes, en arrière-plan. One pending read per delay:
     * a repeat call with the same delay replaces the earlier one.
     */
    fun syncSoon(context: Context, delaySeconds: Long = 15) {
        val work = OneTimeWorkRequestBuilder<ReminderSyncWorker>()
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork("reminders-sync-$delaySeconds", ExistingWorkPolicy.REPLACE, work)
    }

    /** Relit les rappels et les arme. Lève ApiError en cas d'échec ; les alarmes restent alors. */
    suspend fun sync(context: Context) {
        val raw = Api.raw(Api.authorized("api/m/reminders", emptyMap()).get().build())
        apply(context, Api.json.decodeFromString(ReminderList.serializer(), raw).reminders)
    }

    /**
     * Arme une alarme par rappel à venir et annule celles qui ne sont plus dans [items]. Exacte
     * quand l'appareil le permet (« Alarmes et rappels » à partir d'Android 12), sinon approchée.
     */
    fun apply(context: Context, items: List<Reminder>) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        val now = Instant.now()
        // A reminder without a readable fireAt, or one already past, gets no alarm.
        val upcoming = items.mapNotNull { r -> iso(r.fireAt)?.takeIf { it.isAfter(now) }?.let { r to it } }
        val keys = upcoming.map { (r, _) -> key(r) }.toSet()
        (armed - keys).forEach { cancel(context, alarms, it) }
        val exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()
        upcoming.forEach { (r, at) ->
            val alarm = PendingIntent.getBroadcast(
                context, 0, intent(context, key(r)).putExtra("body", r.body),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            if (exact) alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.toEpochMilli(), alarm)
            else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.toEpochMilli(), alarm)
        }
        armed = keys
    }

    /** Annule toutes les alarmes armées (déconnexion, compte supprimé). */
    fun clear(context: Context) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        armed.forEach { cancel(context, alarms, it) }
        armed = emptySet()
    }

    private fun key(r: Reminder) = "${r.kind}/${r.id}"

    // The key sits in the data URI, so each reminder has its own PendingIntent.
    private fun intent(context: Context, key: String) =
        Intent(context, ReminderReceiver::class.java).setData(Uri.parse("moun-reminder:$key"))

    private fun cancel(context: Context, alarms: AlarmManager, key: String) {
        PendingIntent.getBroadcast(
            context, 0, intent(context, key), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        )?.let { alarms.cancel(it); it.cancel() }
    }
}
