/*
 * Records a microphone clip into one fixed cache file, uploads it and parses the server's JSON
 * answer, exposing progress through four StateFlows. start() sets up the recorder and launches a
 * ticker coroutine that polls elapsed time and amplitude every 100 ms. finishRaw() stops
 * recording, rejects clips that are too short, posts the file and always ends in Idle with the
 * file deleted. finish() builds on finishRaw() to parse the reply. cancel() and finishRaw() share
 * stopRecorder(), which cancels the ticker and releases the recorder.
 */
package be.pellerel.moun.recording

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import be.pellerel.moun.data.Api
import java.io.File
import kotlin.math.log10
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Records a short voice question on the device (AAC/M4A) and posts it to [endpoint].
 */
class VoiceRecorder(
    private val context: Context,
    private val endpoint: String,
    private val scope: CoroutineScope,
) {
    enum class State { Idle, Listening, Sending }

    /**
     * Idle becomes Listening in start(), Listening goes through Sending to Idle in finishRaw(),
     * and cancel() forces Idle.
     */
    val state = MutableStateFlow(State.Idle)
    val elapsed = MutableStateFlow(0.0)
    val level = MutableStateFlow(0f)
    val error = MutableStateFlow<String?>(null)

    private var recorder: MediaRecorder? = null
    private var startedAt = 0L
    private var ticker: Job? = null
    private val maxSeconds = 180.0
    /**
     * Each access builds a new File on the same path, so every recording overwrites the previous
     * one.
     */
    private val file get() = File(context.cacheDir, "question.m4a")

    fun start() {
        error.value = null
        if (Recorder.isActive) {
            error.value = "Un enregistrement est en cours : termine-le d'abord."; return
        }
        try {
            file.delete()
            val mr = newMediaRecorder(context)
            // Set first, so a failing prepare or start is still released by stopRecorder.
            recorder = mr
            mr.voiceInto(file)
            mr.prepare(); mr.start()
            startedAt = SystemClock.elapsedRealtime()
            elapsed.value = 0.0
            state.value = State.Listening
            ticker = scope.launch {
                while (true) {
                    elapsed.value = (SystemClock.elapsedRealtime() - startedAt) / 1000.0
                    val amp = runCatching { recorder?.maxAmplitude ?: 0 }.getOrDefault(0)
                    // For example, an amplitude of 328 gives about -40 dBFS, so the level is 0.3,
                    // and 32767 gives 0 dB, so the level is 1. Zero is mapped to -160 to avoid
                    // log10(0), which puts the level at 0.
                    val db = if (amp > 0) 20.0 * log10(amp / 32767.0) else -160.0
                    // Map roughly -55..-5 dBFS onto 0..1 for the level meter.
                    level.value = ((db + 55.0) / 50.0).coerceIn(0.0, 1.0).toFloat()
                    // At 180 s the ticker stops and releases the recorder itself. The state stays
                    // Listening, so finishRaw() can still send the saved clip.
                    if (elapsed.value >= maxSeconds) {
                        recorder?.let { r -> runCatching { r.stop() }; r.release() }
                        recorder = null
                        return@launch
                    }
                    delay(100)
                }
            }
        } catch (e: Exception) {
            // The state is still Idle here, because Listening is set only after start() succeeds.
            error.value = e.message ?: "Le micro n'a pas démarré."; stopRecorder()
        }
    }

    fun cancel() { stopRecorder(); file.delete(); state.value = State.Idle }

    /** Stop and send to [endpoint], returning the raw JSON, or null on error/too short. */
    suspend fun finishRaw(): String? {
        // Makes a second call, or a call after cancel(), return null without doing anything.
        if (state.value != State.Listening) return null
        stopRecorder()
        // elapsed holds the ticker's last value, which can be up to 100 ms behind the real
        // duration.
        if (elapsed.value < 0.6) { state.value = State.Idle; error.value = "Trop court : parle un peu plus longtemps."; return null }
        state.value = State.Sending
        return try {
            val (code, body) = Api.postFile(endpoint, file, "audio/mp4")
            // A 401 response replaces the generic error text with a session-expired message.
            if (code in 200..299) body else { error.value = Api.errorOf(code, body).let { if (code == 401) "Session expirée, reconnecte-toi." else it }; null }
        } catch (e: Exception) { error.value = "Connexion perdue : ${e.message}"; null }
        finally { state.value = State.Idle; file.delete() }
    }

    /** The parsed server answer. */
    data class Heard(val question: String, val reply: String?, val error: String?)

    suspend fun finish(): Heard? {
        val body = finishRaw() ?: return null
        /**
         * Malformed JSON returns null without setting error.
         */
        val root = runCatching { Api.json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return null
        /**
         * When a question is present, a Heard is returned even if an error field is also present.
         * The top-level error flow is only set when the question is missing.
         */
        root["question"]?.jsonPrimitive?.contentOrNull?.let {
            return Heard(it, root["reply"]?.jsonPrimitive?.contentOrNull, root["error"]?.jsonPrimitive?.contentOrNull)
        }
        error.value = root["error"]?.jsonPrimitive?.contentOrNull ?: "Pas de réponse."
        return null
    }

    /**
     * Safe to call repeatedly. stop() can throw, for example when no audio was captured, so it is
     * wrapped in runCatching and release() still runs.
     */
    private fun stopRecorder() {
        ticker?.cancel(); ticker = null
        recorder?.let { r -> runCatching { r.stop() }; r.release() }
        recorder = null
    }
}

/** A microphone recorder for this Android version, not yet set up. */
internal fun newMediaRecorder(context: Context): MediaRecorder =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()

/** The app's voice format, for questions and recordings alike: AAC mono in MPEG-4, 44.1 kHz, 64 kbit/s, into [file]. */
internal fun MediaRecorder.voiceInto(file: File) {
    // MediaRecorder requires this order: source before format, format before encoder, and all of
    // it before prepare().
    setAudioSource(MediaRecorder.AudioSource.MIC)
    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
    setAudioChannels(1)
    setAudioSamplingRate(44100)
    setAudioEncodingBitRate(64000)
    setOutputFile(file.absolutePath)
}
