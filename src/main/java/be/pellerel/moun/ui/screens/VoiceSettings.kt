/*
 * Serializable settings value in which every field has a default.
 */
package be.pellerel.moun.ui.screens

import kotlinx.serialization.Serializable

/**
 * Decoded input missing a field takes that field's default value.
 */
@Serializable data class VoiceSettings(
    val enabled: Boolean = false,
    val voice: String = "sage",
    val style: String = "chaleureux",
    val speed: Double = 1.0,
    val mode: String = "both",
    val weekly: Boolean = false,
    val goals: Boolean = false,
)
