/*
 * Serializable holder of stalled tasks and duplicate pairs; count sums both lists' sizes.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class ReviewData(
    val stalled: List<StalledTask> = emptyList(),
    val duplicates: List<DuplicatePair> = emptyList()
) {
    val count get() = stalled.size + duplicates.size
}
