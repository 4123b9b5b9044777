/*
 * Serializable voice test outcome; absent fields decode as false and 0.0.
 */
package be.pellerel.moun.ui.screens

import kotlinx.serialization.Serializable

@Serializable
internal data class VoiceTestResult(
    val sent: Boolean = false,
    val durationS: Double = 0.0,
)
