/*
 * Single activity that hosts the Compose UI and turns incoming intents and links into app state
 * changes or a recording start. Both the launch intent and later ones go through handle, which
 * ignores them until there is a session token and AI consent, then sets AppState flags and calls
 * startRecording. startRecording checks the microphone permission, plus notifications on Android
 * 13+. When a request is needed, it stores the kind in pendingKind so the result callback can
 * start Recorder afterwards. Each resume refreshes the widget and scans for call recordings to
 * import.
 */
package be.pellerel.moun

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Session
import be.pellerel.moun.data.askedNotifications
import be.pellerel.moun.recording.CallImport
import be.pellerel.moun.recording.RecordKind
import be.pellerel.moun.recording.Recorder
import be.pellerel.moun.ui.screens.RootScreen
import be.pellerel.moun.ui.theme.MounTheme
import be.pellerel.moun.widget.EclipseArt
import be.pellerel.moun.widget.MounWidget
import be.pellerel.moun.widget.MounWidgetReceiver
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    companion object {
        /// Les clés des intents reçus par l'activité.
        const val ACTION_RECORD = "be.pellerel.moun.RECORD"
        const val ACTION_OPEN_RECORDER = "be.pellerel.moun.OPEN_RECORDER"
        /// Ouvre l'accueil avec le champ de note rapide en focus.
        const val ACTION_QUICK_NOTE = "be.pellerel.moun.QUICK_NOTE"
        /// Ouvre le détail d'un enregistrement ; EXTRA_RECORDING_ID porte son numéro.
        const val ACTION_OPEN_RECORDING = "be.pellerel.moun.OPEN_RECORDING"
        /**
         * Also used as the query parameter name for the kind in recording links.
         */
        const val EXTRA_KIND = "kind"
        const val EXTRA_RECORDING_ID = "recordingId"
        /// Le créneau d'agenda auquel rattacher l'enregistrement.
        const val EXTRA_EVENT_ID = "eventId"
        const val EXTRA_EVENT_TITLE = "eventTitle"
    }

    /// Demande des permissions : relance l'enregistrement en attente si le
    /// micro est accordé.
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val kind = pendingKind
        pendingKind = null
        // A null kind means no recording was waiting on this request, so the result is dropped.
        if (kind == null) return@registerForActivityResult
        // A request for the notifications alone has no mic entry: the mic was granted already.
        if (grants[Manifest.permission.RECORD_AUDIO] ?: (ContextCompat.checkSelfPermission(
                this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)) {
            Recorder.start(this, kind)
        } else {
            // On refusal the event attached by handle is cleared so that a later recording does
            // not inherit it.
            Recorder.setPendingEvent(null)
            Recorder.lastError.value = "Micro refusé : autorise-le dans Réglages > Applications > Giny."
        }
    }

    /**
     * Set by startRecording just before launching the permission request and cleared first in the
     * callback, so each result starts at most one recording.
     */
    private var pendingKind: RecordKind? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Session refusée par le serveur : on la déclare expirée.
        lifecycleScope.launch { Api.unauthorized.collect { Auth.expired() } }

        setContent {
            MounTheme {
                RootScreen(this::startRecording)
            }
        }
        // The launch intent is handled here; intents that arrive while the activity already exists
        // come through onNewIntent.
        handle(intent)
    }

    /// Crochets de débogage : épingle le widget et/ou écrit les rendus de
    /// l'éclipse en PNG dans le cache privé de l'app.
    private fun debugWidget(intent: Intent?) {
        if (intent != null && intent.getBooleanExtra("pinWidget", false)) {
            val manager = AppWidgetManager.getInstance(this)
            // Pinning depends on the launcher; when it is unsupported the extra is ignored without
            // feedback.
            if (manager.isRequestPinAppWidgetSupported) {
                manager.requestPinAppWidget(
                    ComponentName(this, MounWidgetReceiver::class.java),
                    null, null
                )
            }
        }
        if (intent != null && intent.getBooleanExtra("dumpEclipse", false)) {
            // Each entry gives a file name, the value passed to EclipseArt.render, and a pair of
            // dot and recording flag. Each one writes a 420 px PNG to cacheDir/eclipse-<name>.png
            // on the calling thread.
            listOf(
                Triple("calme-matin", 0.10f, 0 to false),
                Triple("moitie-taches", 0.50f, 1 to false),
                Triple("rdv-proche", 0.85f, 2 to false),
                Triple("enregistrement", 0.60f, 2 to true),
            ).forEach { (name, value, customization) ->
                val (dot, recording) = customization
                File(cacheDir, "eclipse-$name.png").outputStream().use { stream ->
                    EclipseArt.render(420, value, dot, recording)
                        .compress(Bitmap.CompressFormat.PNG, 100, stream)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    /// Demande le micro (et les notifications sur Android 13+) avant de
    /// lancer l'enregistrement ; les notifications ne sont demandées qu'une fois.
    fun startRecording(kind: RecordKind) {
        val missing = buildList {
            if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
                add(Manifest.permission.RECORD_AUDIO)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    this@MainActivity, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // Example on Android 13+: the mic is granted, notifications are missing and have never
        // been asked for, so only POST_NOTIFICATIONS is requested. The callback then finds no mic
        // entry and starts the recording. On the next call askedNotifications is true, so
        // recording starts directly.
        if (Manifest.permission.RECORD_AUDIO !in missing &&
            (missing.isEmpty() || Session.askedNotifications)
        ) {
            Recorder.start(this, kind)
        } else {
            // Marked before the request so notifications are prompted only once; after that, only
            // a missing mic triggers a request.
            Session.askedNotifications = true
            pendingKind = kind
            permissions.launch(missing.toTypedArray())
        }
    }

    /// Points d'entrée d'un enregistrement ou d'un écran : l'URL
    /// `giny://enregistrer?kind=…&event=…&title=…` et les actions ACTION_*.
    private fun handle(intent: Intent?) {
        debugWidget(intent)
        // debugWidget has already run above, so debug extras work even without a session.
        if (Session.token.value == null || !Session.aiConsent.value) {
            // Sans session ou sans consentement, l'intent est ignoré.
            intent?.action = null
            return
        }
        // Only URIs with scheme giny and host enregistrer count as recording links; any other data
        // falls through to the action checks.
        val data = intent?.data?.takeIf { it.scheme == "giny" && it.host == "enregistrer" }
        if (data != null) {
            val eventId = data.getQueryParameter("event")?.toIntOrNull()
            // A missing kind, or one for which RecordKind.of returns null, means Meeting.
            val kind = RecordKind.of(data.getQueryParameter(EXTRA_KIND)) ?: RecordKind.Meeting
            // Clearing the data leaves nothing for a later pass over the same Intent object to act
            // on.
            intent?.data = null
            // While a recording runs, the link only brings the recorder screen forward and does
            // not change the pending event or kind.
            if (Recorder.isActive) {
                AppState.showRecorder.value = true // un seul enregistrement à la fois
                return
            }
            // Example: event=12&title=Standup gives the pending event (12, "Standup"). Without a
            // parsable event the pending event is reset to null.
            Recorder.setPendingEvent(eventId?.let {
                it to (data.getQueryParameter("title") ?: "")
            })
            AppState.recordKind.value = kind
            AppState.showRecorder.value = true
            startRecording(kind)
            return
        }
        when (intent?.action) {
            ACTION_RECORD -> {
                val kind = RecordKind.of(intent.getStringExtra(EXTRA_KIND)) ?: RecordKind.Meeting
                if (Recorder.isActive) {
                    AppState.showRecorder.value = true
                } else {
                    // 0 is the default when the extra is absent, so only positive IDs attach an
                    // event. Unlike the link path, an absent ID leaves any earlier pending event
                    // in place.
                    val eventId = intent.getIntExtra(EXTRA_EVENT_ID, 0)
                    if (eventId > 0) {
                        Recorder.setPendingEvent(eventId to (intent.getStringExtra(EXTRA_EVENT_TITLE) ?: ""))
                    }
                    AppState.recordKind.value = kind
                    AppState.showRecorder.value = true
                    startRecording(kind)
                }
            }
            ACTION_OPEN_RECORDER -> AppState.showRecorder.value = true
            ACTION_OPEN_RECORDING -> {
                // Without a positive ID the action does nothing and the current screen stays as it
                // is.
                val recordingId = intent.getIntExtra(EXTRA_RECORDING_ID, 0)
                if (recordingId > 0) {
                    AppState.showRecorder.value = false
                    AppState.open(recordingId)
                }
            }
            ACTION_QUICK_NOTE -> {
                AppState.showRecorder.value = false
                AppState.tab.value = AppState.Tab.Home
                AppState.focusQuickNote.value = true
            }
        }
        // Clearing the action keeps the same Intent object from being acted on twice.
        intent?.action = null
    }

    override fun onResume() {
        super.onResume()
        // Rafraîchit le widget et cherche des enregistrements d'appels à importer.
        lifecycleScope.launch { MounWidget.refreshFromServer(this@MainActivity) }
        // The scan runs on the IO dispatcher, while the widget refresh uses the lifecycle scope's
        // default dispatcher. Both repeat on every resume and are cancelled when the activity is
        // destroyed.
        lifecycleScope.launch(Dispatchers.IO) { CallImport.scan(this@MainActivity) }
    }
}
