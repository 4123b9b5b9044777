/*
 * Releases the wrapped AudioPlayer when its Compose DisposableEffect leaves composition or its
 * keys change.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import be.pellerel.moun.recording.AudioPlayer

class PlayerDisposable(private val player: AudioPlayer) : DisposableEffectResult {
    override fun dispose() { player.release() }
}
