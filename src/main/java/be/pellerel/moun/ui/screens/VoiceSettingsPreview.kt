/*
 * Requests a spoken sample for the chosen voice settings and moves the preview flag between "idle"
 * and "playing", falling back to idle with a user note on failure.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState

/** Plays a short sample for the given voice settings, keeping the preview
 *  state in sync. */
private suspend fun previewVoice(
    player: VoicePlayer,
    settings: VoiceSettings,
    preview: MutableState<String>,
    note: MutableState<String?>,
) {
    try {
        val params = mapOf(
            "voice" to settings.voice,
            "style" to settings.style,
            "speed" to settings.speed.toString(),
        )
        // The file name joins voice, style and speed, so each distinct combination gets its own
        // name.
        player.play(
            "api/voice/preview",
            params,
            "voice-preview-${settings.voice}-${settings.style}-${settings.speed}.m4a",
        ) {
            preview.value = "idle"
        }
        // Reached only if play returns without throwing.
        preview.value = "playing"
    } catch (e: Exception) {
        preview.value = "idle"
        note.value = "Extrait indisponible pour le moment."
    }
}
