/*
 * Downloads a recording's audio into the app cache, plays it with an ExoPlayer and publishes
 * readiness, play state, position, duration, speed and load errors as state flows. `load` must run
 * first, because `toggle`, `seek` and `skip` do nothing while no player exists. A coroutine in the
 * caller's scope polls the position until `release` stops it and frees the player.
 */
package be.pellerel.moun.recording

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import be.pellerel.moun.data.Api
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Lecteur audio d'un enregistrement : télécharge l'audio et le lit depuis le cache,
 *  exposant temps/durée/vitesse.
 */
class AudioPlayer(private val context: Context, private val scope: CoroutineScope) {
    val isReady = MutableStateFlow(false)
    val isPlaying = MutableStateFlow(false)
    val time = MutableStateFlow(0.0)
    val duration = MutableStateFlow(0.0)
    val rate = MutableStateFlow(1.0f)
    val loadError = MutableStateFlow<String?>(null)

    private var player: ExoPlayer? = null
    private var loadedId: Int? = null
    private var ticker: Job? = null

    /** Télécharge et prépare l'audio d'un enregistrement — sans effet si déjà chargé. */
    suspend fun load(recordingId: Int, fallbackDuration: Double?) {
        // `loadedId` is set before the download suspends, so a second call for the same id returns
        // at once, even while the first call is still downloading.
        if (loadedId == recordingId) return
        loadedId = recordingId
        isReady.value = false
        loadError.value = null
        // The fallback duration is shown until the player reports a real length.
        duration.value = fallbackDuration ?: 0.0
        try {
            val file = Api.download(
                "api/recordings/$recordingId/audio", emptyMap(),
                File(context.cacheDir, "moun/rec-$recordingId.m4a"),
            )
            // The previous recording's player and polling stop before this one's start.
            ticker?.cancel(); player?.release()
            val p = ExoPlayer.Builder(context).build()
            p.setMediaItem(MediaItem.fromUri(file.toURI().toString()))
            p.prepare()
            p.addListener(object : Player.Listener {
                override fun onIsPlayingChanged(playing: Boolean) { isPlaying.value = playing }
                override fun onPlaybackStateChanged(state: Int) {
                    // Only a positive duration replaces the fallback. It is converted from
                    // milliseconds, so 90500 becomes 90.5.
                    if (state == Player.STATE_READY && p.duration > 0) duration.value = p.duration / 1000.0
                }
            })
            player = p
            isReady.value = true
            // The position is polled every 250 ms until `release()`, or the next recording's `load`,
            // cancels this job.
            ticker = scope.launch {
                while (true) {
                    player?.let { time.value = it.currentPosition / 1000.0 }
                    delay(250)
                }
            }
        } catch (e: Exception) {
            // Permet de retenter.
            loadedId = null
            loadError.value = "Audio indisponible : ${e.message}"
        }
    }

    fun toggle() {
        val p = player ?: return
        // The current rate is applied again before every play.
        if (p.isPlaying) p.pause()
        else { p.playbackParameters = PlaybackParameters(rate.value); p.play() }
    }

    /** Seek (et lecture si demandé). */
    fun seek(seconds: Double, play: Boolean = true) {
        val p = player ?: return
        // A negative target is clamped to 0, so 2.5 s seeks to 2500 ms. `time` is set at once
        // rather than waiting for the next poll.
        p.seekTo((seconds.coerceAtLeast(0.0) * 1000).toLong())
        time.value = seconds
        if (play && !p.isPlaying) toggle()
    }

    /**
     * Playback keeps its current state. For example, with `time` at 5 a skip of -10 becomes
     * `seek(0.0)`.
     */
    fun skip(delta: Double) = seek((time.value + delta).coerceIn(0.0, duration.value), isPlaying.value)

    /** Cycle 1 → 1.25 → 1.5 → 2 → 0.75. */
    fun cycleRate() {
        // A rate missing from the list gives index -1, which restarts the cycle at 1. A rate of 2
        // has index 3, so the next rate is 0.75.
        rate.value = listOf(1f, 1.25f, 1.5f, 2f, 0.75f)[
            (listOf(1f, 1.25f, 1.5f, 2f, 0.75f).indexOf(rate.value) + 1) % 5]
        player?.playbackParameters = PlaybackParameters(rate.value)
    }

    fun release() {
        ticker?.cancel()
        player?.release()
        player = null
        // Clearing the id lets a later `load` of the same recording reload it.
        loadedId = null
        isPlaying.value = false
    }
}
