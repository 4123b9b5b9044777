package be.pellerel.moun.ui.screens

import kotlinx.serialization.Serializable

/**
 * Today's voice reading: its length in seconds ([durationS]) and the text that is
 * spoken ([script]). Both fields default when missing from the payload.
 */
@Serializable
data class VoiceToday(
    val durationS: Double = 0.0,
    val script: String = "",
)
