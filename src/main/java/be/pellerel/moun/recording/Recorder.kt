package be.pellerel.moun.recording

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Session d'enregistrement.
 * Pilote l'enregistrement via RecorderService (foreground service).
 */
object Recorder {
    enum class State { Idle, Recording, Paused }

    var currentKey: String = ""
        internal set
    val currentId: String get() = currentKey
    val isActive: Boolean get() = state.value != State.Idle
    val activeFlow: StateFlow<State> get() = state

    val state = MutableStateFlow(State.Idle)
    val elapsed = MutableStateFlow(0.0)
    /** Niveaux de l'onde en direct (40 valeurs). */
    val levels = MutableStateFlow(List(40) { 0f })
    val kind = MutableStateFlow(RecordKind.Meeting)
    val notes = MutableStateFlow<List<Capture.LiveNote>>(emptyList())
    val photos = MutableStateFlow<List<Capture.LivePhoto>>(emptyList())
    val lastError = MutableStateFlow<String?>(null)
    val finished = MutableStateFlow<Capture?>(null)
    val finishedSession = MutableStateFlow<CaptureSession?>(null)
    val title = MutableStateFlow("")

    /** Contexte d'événement armé dans l'UI, repris au prochain start (eventId, eventTitle). */
    @Volatile private var pendingEvent: Pair<Int, String>? = null
    fun setPendingEvent(event: Pair<Int, String>?) { pendingEvent = event }
    fun pendingEvent(): Pair<Int, String>? = pendingEvent
    val eventTitle = MutableStateFlow<String?>(null)
    /** Raison de la pause en cours. */
    val pauseReason = MutableStateFlow<String?>(null)
    /** Notice d'arrêt, effacée au prochain start. */
    val stopNotice = MutableStateFlow<String?>(null)

    /** Morceaux du flux live. */
    val live = MutableStateFlow<List<LiveChunk>>(emptyList())

    /** Flux live activé. */
    val liveEnabled = MutableStateFlow(true)

    // --- Pilotage : envoie une commande au RecorderService ---

    fun start(
        context: Context,
        kind: RecordKind,
        autoSend: Boolean = false,
        eventId: Int? = null,
        eventTitle: String? = null,
        title: String? = null,
    ) {
        // Paused also counts as active, so a second start is ignored until Idle.
        if (isActive) return
        lastError.value = null
        stopNotice.value = null
        // Contexte d'événement : explicite du déclencheur ou armé dans l'UI.
        val ev = if (eventId != null) (eventId to (eventTitle ?: "")) else pendingEvent
        // Consumed here, so an armed event applies to one start only.
        pendingEvent = null // consommé : ne réapplique pas à la prochaine session
        val i = Intent(context, RecorderService::class.java)
            .setAction("moun.record.start")
            .putExtra("kind", kind.raw)
            .putExtra("autoSend", autoSend)
        if (ev != null) {
            i.putExtra("eventId", ev.first)
            i.putExtra("eventTitle", ev.second)
        }
        title?.let { i.putExtra("title", it) }
        ContextCompat.startForegroundService(context, i)
    }

    fun togglePause(context: Context) = command(context, "moun.record.toggle")
    fun stop(context: Context) = command(context, "moun.record.stop")
    fun stopAndSend(context: Context) = command(context, "moun.record.stopSend")

    fun addNote(text: String) {
        val t = text.trim()
        // Notes that are blank after trimming are dropped.
        if (t.isEmpty()) return
        notes.value = notes.value + Capture.LiveNote(elapsed.value, t)
        persistNotes()
    }

    /** Marque « ici, c'est super important » : une note vide, kind "highlight". */
    fun mark() {
        if (!isActive) return
        notes.value = notes.value + Capture.LiveNote(elapsed.value, "", "highlight")
        persistNotes()
    }

    fun addPhoto(jpeg: ByteArray, captureId: String) {
        // The index is the current photo count, e.g. captureId "abc" with 2 photos gives
        // "abc-2.jpg".
        val name = "$captureId-${photos.value.size}.jpg"
        CaptureStore.file(name).writeBytes(jpeg)
        photos.value = photos.value + Capture.LivePhoto(elapsed.value, name)
        // Key and photo list are read before launching, so the coroutine writes this snapshot even
        // if a new session or photo follows.
        val key = currentKey
        val p = photos.value
        SessionUploads.scope.launch { SessionStore.update(key) { it.copy(photos = p) } }
    }

    /** Persiste les notes dans la session en cours. */
    private fun persistNotes() {
        val key = currentKey
        val n = notes.value
        // Without a session key, notes stay in memory only.
        if (key.isEmpty()) return
        SessionUploads.scope.launch { SessionStore.update(key) { it.copy(notes = n) } }
    }

    /** Supprime la capture et la retire de [finished]. */
    fun discard(capture: Capture) {
        CaptureStore.delete(capture)
        // Clears the review only when it shows this same capture.
        if (finished.value?.id == capture.id) finished.value = null
    }

    /** Abandonne la session et la retire de [finishedSession]. */
    fun discardSession(context: Context, session: CaptureSession) {
        SessionUploads.abandon(context, session.clientKey)
        if (finishedSession.value?.clientKey == session.clientKey) finishedSession.value = null
    }

    /** Reconstitue la session arrêtée à relire. */
    fun restorePendingReview() {
        // Never replaces a review already shown, nor restores one while recording or paused.
        if (finishedSession.value != null || isActive) return
        // Takes the latest stopped, unsent session that was not set to auto-send.
        finishedSession.value = SessionStore.pending().lastOrNull { it.stopped && !it.sent && !it.autoSend }
    }

    private fun command(context: Context, action: String) {
        // Commands are dropped when Idle.
        if (!isActive) return
        context.startService(Intent(context, RecorderService::class.java).setAction(action))
    }
}
