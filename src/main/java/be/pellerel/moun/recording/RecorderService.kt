package be.pellerel.moun.recording

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import be.pellerel.moun.R
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.LocalPrefs
import be.pellerel.moun.widget.MounWidget
import java.util.UUID
import kotlin.math.log10
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Service d'avant-plan (micro) : exécute les commandes de [Recorder] et du widget
 * (moun.record.start, toggle, stop, stopSend, mark).
 *
 * L'audio part en tranches de [CHUNK_SECONDS] secondes ([SessionStore.chunkFile]) ; chaque
 * tranche fermée est notée dans la session et enfilée dès que le serveur a ouvert la session.
 */
class RecorderService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var recorder: MediaRecorder? = null
    private var key = ""
    private var seq = 0
    /** Secondes enregistrées avant la tranche en cours. */
    private var chunkStartS = 0.0
    /** Secondes de la tranche en cours avant sa dernière reprise. */
    private var chunkDoneS = 0.0
    /** SystemClock.elapsedRealtime de la dernière (re)prise. */
    private var runningSince = 0L
    /** Dernier instant (secondes enregistrées) où une voix a été entendue. */
    private var lastVoiceS = 0.0
    private var ticker: Job? = null
    private var live: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "moun.record.start" -> start(intent)
            "moun.record.toggle" -> toggle()
            "moun.record.stop" -> stop(send = false)
            "moun.record.stopSend" -> stop(send = true)
            "moun.record.mark" -> Recorder.mark()
        }
        // Nothing is left running after a command that found no recording.
        if (!Recorder.isActive) stopSelf()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        recorder?.release()
        recorder = null
        super.onDestroy()
    }

    private fun start(intent: Intent) {
        // One recording at a time: a second start is ignored.
        if (Recorder.isActive) return
        val kind = RecordKind.of(intent.getStringExtra("kind")) ?: RecordKind.Meeting
        val session = CaptureSession(
            clientKey = UUID.randomUUID().toString(),
            kind = kind.raw,
            startedAt = System.currentTimeMillis(),
            // Without a title from the trigger, the one typed in the recorder.
            title = (intent.getStringExtra("title") ?: Recorder.title.value).trim(),
            eventId = if (intent.hasExtra("eventId")) intent.getIntExtra("eventId", 0) else null,
            eventTitle = intent.getStringExtra("eventTitle"),
            live = LocalPrefs.liveTranscript,
            autoSend = intent.getBooleanExtra("autoSend", false),
        )
        SessionStore.save(session)
        key = session.clientKey
        seq = 0
        chunkStartS = 0.0
        lastVoiceS = 0.0
        Recorder.currentKey = key
        Recorder.kind.value = kind
        Recorder.title.value = session.title
        Recorder.eventTitle.value = session.eventTitle
        Recorder.elapsed.value = 0.0
        Recorder.levels.value = List(40) { 0f }
        Recorder.notes.value = emptyList()
        Recorder.photos.value = emptyList()
        Recorder.live.value = emptyList()
        Recorder.liveEnabled.value = session.live
        Recorder.pauseReason.value = null
        Recorder.state.value = Recorder.State.Recording
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0,
        )
        try {
            startChunk()
        } catch (e: Exception) {
            recorder?.release()
            recorder = null
            Recorder.lastError.value = "Le micro n'a pas démarré : ${e.message}"
            Recorder.state.value = Recorder.State.Idle
            Recorder.currentKey = ""
            SessionStore.delete(key)
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            return
        }
        ticker = scope.launch {
            while (true) {
                delay(TICK_MS)
                tick()
            }
        }
        upload()
        MounWidget.refresh(this)
    }

    /** Ouvre une tranche : un MediaRecorder écrit dans le fichier suivant de la session. */
    private fun startChunk() {
        val file = SessionStore.chunkFile(key, seq)
        val mr = newMediaRecorder(this)
        // Set first, so a failure below is still released by the caller.
        recorder = mr
        mr.voiceInto(file)
        mr.prepare()
        mr.start()
        chunkDoneS = 0.0
        runningSince = SystemClock.elapsedRealtime()
    }

    /** Secondes de la tranche en cours, pauses exclues. */
    private fun chunkSeconds(): Double =
        chunkDoneS + if (Recorder.state.value == Recorder.State.Recording)
            (SystemClock.elapsedRealtime() - runningSince) / 1000.0 else 0.0

    /**
     * Ferme la tranche en cours et la note dans la session ; [upload] l'enfile aussitôt.
     * Une tranche dont le micro n'a rien écrit est jetée.
     */
    private fun closeChunk(upload: Boolean) {
        val r = recorder ?: return
        val measured = chunkSeconds()
        // stop() throws when nothing usable was written.
        val written = runCatching { r.stop() }.isSuccess
        r.release()
        recorder = null
        val file = SessionStore.chunkFile(key, seq)
        if (!written || !file.exists() || file.length() == 0L) {
            file.delete()
            return
        }
        val chunk = CaptureSession.Chunk(
            seq = seq,
            fileName = file.name,
            durationS = SessionUploads.durationOf(file) ?: measured,
            startS = chunkStartS,
        )
        SessionStore.update(key) { it.copy(chunks = it.chunks + chunk) }
        chunkStartS += chunk.durationS
        seq++
        if (upload) upload()
    }

    /**
     * Ouvre la session côté serveur si ce n'est fait, puis enfile les tranches fermées pas encore
     * envoyées. Hors ligne, la prochaine tranche (ou FinishWorker) réessaie.
     */
    private fun upload() {
        val sessionKey = key
        scope.launch {
            val session = SessionStore.get(sessionKey) ?: return@launch
            val opened = if (session.sessionId != null) session
            else runCatching { SessionUploads.open(session) }.getOrNull() ?: return@launch
            // A session stopped to be sent meanwhile is FinishWorker's.
            if (opened.sent) return@launch
            opened.chunks.filterNot { it.uploaded }.forEach {
                SessionUploads.enqueueChunk(this@RecorderService, sessionKey, it.seq)
            }
            if (sessionKey == key && Recorder.isActive) {
                Recorder.liveEnabled.value = opened.live
                opened.sessionId?.let { followLive(it) }
            }
        }
    }

    /** Lit le texte en direct de la session tant que l'enregistrement dure. */
    private fun followLive(sessionId: Int) {
        if (live != null) return
        live = scope.launch {
            while (true) {
                delay(LIVE_MS)
                if (!Recorder.liveEnabled.value) continue
                runCatching {
                    val body = Api.raw(Api.authorized("api/recordings/sessions/$sessionId", emptyMap()).get().build())
                    Api.json.decodeFromString(SessionState.serializer(), body)
                }.getOrNull()?.let { Recorder.live.value = it.live }
            }
        }
    }

    private fun tick() {
        if (Recorder.state.value != Recorder.State.Recording) return
        val elapsed = chunkStartS + chunkSeconds()
        Recorder.elapsed.value = elapsed
        // A throwing read counts as silence.
        val amp = runCatching { recorder?.maxAmplitude ?: 0 }.getOrDefault(0)
        // Same scale as VoiceRecorder: -55..-5 dBFS onto 0..1.
        val db = if (amp > 0) 20.0 * log10(amp / 32767.0) else -160.0
        val level = ((db + 55.0) / 50.0).coerceIn(0.0, 1.0).toFloat()
        Recorder.levels.value = Recorder.levels.value.drop(1) + level
        if (level >= VOICE_LEVEL) lastVoiceS = elapsed

        val minutes = LocalPrefs.autoStopMinutes
        // 0 turns the auto-stop off.
        if (minutes > 0 && elapsed - lastVoiceS >= minutes * 60) {
            val reason = "Arrêt automatique : $minutes min sans parole."
            Recorder.stopNotice.value = "$reason L'enregistrement est parti tout seul."
            stop(send = true, reason = reason)
            return
        }
        if (chunkSeconds() >= CHUNK_SECONDS) {
            closeChunk(upload = true)
            try {
                startChunk()
            } catch (e: Exception) {
                Recorder.lastError.value = "Le micro s'est arrêté : ${e.message}"
                stop(send = false, reason = "Le micro s'est arrêté. Ce qui a été capté est gardé.")
            }
        }
    }

    /** Pause ou reprise. */
    private fun toggle() {
        val r = recorder ?: return
        when (Recorder.state.value) {
            Recorder.State.Recording -> {
                r.pause()
                chunkDoneS = chunkSeconds()
                Recorder.state.value = Recorder.State.Paused
                Recorder.pauseReason.value = "En pause"
            }
            Recorder.State.Paused -> {
                r.resume()
                runningSince = SystemClock.elapsedRealtime()
                Recorder.state.value = Recorder.State.Recording
                Recorder.pauseReason.value = null
            }
            Recorder.State.Idle -> return
        }
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification())
        MounWidget.refresh(this)
    }

    /**
     * Ferme la dernière tranche et marque la session arrêtée, puis l'envoie ([send] ou autoSend)
     * ou la confie à la relecture ([Recorder.finishedSession]).
     */
    private fun stop(send: Boolean, reason: String? = null) {
        if (!Recorder.isActive || key.isEmpty()) return
        val sessionKey = key
        ticker?.cancel()
        live?.cancel()
        ticker = null
        live = null
        val sending = send || SessionStore.get(sessionKey)?.autoSend == true
        // While the review is open, the last chunk already travels.
        closeChunk(upload = !sending)
        val stopped = SessionStore.update(sessionKey) {
            it.copy(
                stopped = true,
                durationS = it.chunks.sumOf { chunk -> chunk.durationS },
                notes = Recorder.notes.value,
                photos = Recorder.photos.value,
                stopReason = reason,
            )
        }
        Recorder.state.value = Recorder.State.Idle
        Recorder.pauseReason.value = null
        Recorder.levels.value = List(40) { 0f }
        Recorder.title.value = ""
        Recorder.currentKey = ""
        key = ""
        when {
            stopped == null -> Unit
            stopped.chunks.isEmpty() -> {
                Recorder.lastError.value = "Rien n'a été enregistré."
                SessionUploads.abandon(this, sessionKey)
            }
            sending -> SessionUploads.finish(this, sessionKey)
            else -> Recorder.finishedSession.value = stopped
        }
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf()
        MounWidget.refresh(this)
    }

    private fun notification(): Notification {
        val paused = Recorder.state.value == Recorder.State.Paused
        // The launcher activity with MainActivity.ACTION_OPEN_RECORDER, as ReadyNotify does.
        val open = packageManager.getLaunchIntentForPackage(packageName)
            ?.setAction("be.pellerel.moun.OPEN_RECORDER")
        return NotificationCompat.Builder(this, "recorder")
            .setSmallIcon(R.drawable.ic_stat_moun)
            .setContentTitle(if (Recorder.kind.value == RecordKind.Note) "Note en cours" else "Réunion en cours")
            .setContentText(if (paused) "En pause" else "L'écran peut se verrouiller.")
            .setOngoing(true)
            .setSilent(true)
            .apply {
                open?.let {
                    setContentIntent(PendingIntent.getActivity(
                        this@RecorderService, 0, it,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ))
                }
            }
            .addAction(0, if (paused) "Reprendre" else "Pause", command("moun.record.toggle", 1))
            .addAction(0, "Arrêter et envoyer", command("moun.record.stopSend", 2))
            .build()
    }

    private fun command(action: String, requestCode: Int): PendingIntent =
        PendingIntent.getService(
            this, requestCode,
            Intent(this, RecorderService::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    private companion object {
        const val NOTIFICATION_ID = 4210
        const val CHUNK_SECONDS = 60.0
        const val TICK_MS = 200L
        const val LIVE_MS = 5_000L
        /** Niveau (0..1) au-dessus duquel on entend une voix : environ -35 dBFS. */
        const val VOICE_LEVEL = 0.4f
    }
}
