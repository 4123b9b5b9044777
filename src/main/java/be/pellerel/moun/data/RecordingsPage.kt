/*
 * Serializable page of recording summaries; missing fields decode as an empty single page.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class RecordingsPage(
    val items: List<RecordingSummary> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val pages: Int = 1,
)
