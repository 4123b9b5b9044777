/*
 * Serializable name plus optional description; unlike Area, it has no id or counts.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class AreaSuggestion(val name: String, val description: String = "")
