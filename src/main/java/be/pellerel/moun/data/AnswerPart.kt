/*
 * Serializable answer fragment pairing text with its citations; both default to empty.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class AnswerPart(
    val text: String = "",
    val citations: List<Citation> = emptyList(),
)
