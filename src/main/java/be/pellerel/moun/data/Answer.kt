/*
 * Serializable answer of text parts and recording ids, with joined plain text.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class Answer(
    val parts: List<AnswerPart> = emptyList(),
    val recordingIds: List<Int> = emptyList(),
) {
    val plainText: String get() = parts.joinToString("") { it.text }
}
