package be.pellerel.moun.ui.screens

import kotlinx.serialization.Serializable

/** The voice catalogue for the settings picker. */
@Serializable
internal data class VoiceList(
    val voices: List<Voice> = emptyList(),
)
