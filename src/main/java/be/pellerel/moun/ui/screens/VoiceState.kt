/*
 * Bundles voice settings, voice and style options, WhatsApp readiness and today's data into one
 * serializable value; absent fields decode to their defaults.
 */
package be.pellerel.moun.ui.screens

import kotlinx.serialization.Serializable

@Serializable
data class VoiceState(
    val settings: VoiceSettings = VoiceSettings(),
    val voices: List<VoiceOption> = emptyList(),
    val styles: List<VoiceOption> = emptyList(),
    val whatsappReady: Boolean = false,
    val today: VoiceToday? = null,
)
