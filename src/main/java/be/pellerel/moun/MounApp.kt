package be.pellerel.moun

import android.app.Application
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Configuration
import be.pellerel.moun.data.Session
import be.pellerel.moun.recording.CallImport
import be.pellerel.moun.recording.CaptureStore
import be.pellerel.moun.recording.SessionStore
import be.pellerel.moun.recording.SessionUploads
import be.pellerel.moun.recording.Uploads

/** L'application : les mises en route qui ne se font qu'une fois, au démarrage du processus. */
class MounApp : Application(), Configuration.Provider {

    companion object {
        lateinit var instance: MounApp
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Session first: every store and worker reads its prefs.
        Session.init(this)
        CaptureStore.init(this)
        SessionStore.init(this)
        channels()
        Uploads.init(this)
        SessionUploads.recover(this)
        CallImport.schedule(this)
    }

    // WorkManager starts on first use with this configuration wherever its start-up provider has not
    // run first (no manifest merger here, and the host test runner).
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    /** Les canaux des notifications que l'app affiche. */
    private fun channels() {
        val manager = NotificationManagerCompat.from(this)
        listOf(
            Triple("upload", "Envois", NotificationManagerCompat.IMPORTANCE_LOW),
            Triple("recorder", "Enregistrement en cours", NotificationManagerCompat.IMPORTANCE_LOW),
            Triple("ready", "Enregistrements prêts", NotificationManagerCompat.IMPORTANCE_DEFAULT),
            Triple("reminders", "Rappels", NotificationManagerCompat.IMPORTANCE_HIGH),
        ).forEach { (id, name, importance) ->
            manager.createNotificationChannel(NotificationChannelCompat.Builder(id, importance).setName(name).build())
        }
    }
}
