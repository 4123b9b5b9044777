package be.pellerel.moun.ui.screens

import android.content.Context
import android.media.MediaPlayer
import be.pellerel.moun.data.Api
import java.io.File

class VoicePlayer(private val context: Context) {
    private var player: MediaPlayer? = null
    fun isPlaying() = player?.isPlaying == true
    /**
     * Converts milliseconds to seconds, e.g. 1500 ms gives 1.5; 0.0 when no player exists.
     */
    fun getPosition(): Double = (player?.currentPosition ?: 0) / 1000.0

    suspend fun play(path: String, query: Map<String, String>, cacheName: String, onDone: () -> Unit) {
        // Reuse the cached audio file unless it is missing or empty
        val dest = File(context.cacheDir, cacheName)
        if (!dest.exists() || dest.length() == 0L) Api.download(path, query, dest)
        // Releases any earlier player first, so only one plays at once.
        stop()
        player = MediaPlayer().apply {
            // A file that fails to prepare releases its player before the error goes on.
            try {
                setDataSource(dest.absolutePath)
                setOnCompletionListener { onDone() }
                prepare(); start()
            } catch (e: Exception) { release(); throw e }
        }
    }
    fun pause() { player?.pause() }
    fun resume() { player?.start() }
    fun stop() { player?.release(); player = null }
}
