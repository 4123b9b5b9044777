/*
 * Holds a serializable list of area suggestions, empty by default.
 */
package be.pellerel.moun.ui.screens

import be.pellerel.moun.data.AreaSuggestion
import kotlinx.serialization.Serializable

/**
 * The default lets decoding succeed when the suggestions field is absent.
 */
@Serializable
internal data class Suggested(val suggestions: List<AreaSuggestion> = emptyList())
