package be.pellerel.moun.ui.screens

import androidx.compose.runtime.DisposableEffectResult

/** Stops briefing playback when the pill leaves composition. */
internal class BriefPlayerPillDisposable(private val player: VoicePlayer) : DisposableEffectResult {
    /**
     * Runs on leaving composition, so briefing audio does not outlive the pill.
     */
    override fun dispose() = player.stop()
}
