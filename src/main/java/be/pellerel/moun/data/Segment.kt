/*
 * Serializable span with order, start, end, speaker defaulting to "A", and text.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class Segment(val ord: Int, val startS: Double, val endS: Double, val speaker: String = "A", val text: String = "")
