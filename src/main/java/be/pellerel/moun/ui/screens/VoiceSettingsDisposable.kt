package be.pellerel.moun.ui.screens

import androidx.compose.runtime.DisposableEffectResult

/** Stops any preview audio when the screen leaves composition. */
internal class VoiceSettingsDisposable(private val player: VoicePlayer) : DisposableEffectResult {
    /**
     * Runs on leaving composition, so preview audio stops with the screen.
     */
    override fun dispose() = player.stop()
}
