/*
 * Pairs an id string with a label, serializable through kotlinx.serialization.
 */
package be.pellerel.moun.ui.screens

import kotlinx.serialization.Serializable

@Serializable data class VoiceOption(val id: String, val label: String)
