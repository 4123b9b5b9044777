/*
 * Serializable list of step strings; a missing steps field decodes as an empty list.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class SplitProposal(
    val steps: List<String> = emptyList()
)
