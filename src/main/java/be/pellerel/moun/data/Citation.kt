/*
 * Serializable record of one quote from a recording; each field has a default, so input that omits
 * a field still decodes.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class Citation(
    val recordingId: Int = 0,
    val title: String = "",
    val ord: Int = 0,
    val startS: Double = 0.0,
    val speaker: String = "",
    val quote: String = "",
)
