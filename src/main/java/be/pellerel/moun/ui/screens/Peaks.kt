/*
 * A serializable holder for an optional list of peak values, defaulting to null.
 */
package be.pellerel.moun.ui.screens

import kotlinx.serialization.Serializable

@Serializable private data class Peaks(val peaks: List<Double>? = null)
