/*
 * Bundles events, tasks, recordings, goals and counters into one serializable value; each field
 * has a default, so absent keys decode as empty lists, zero or null.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class HomeData(
    val events: List<HomeEvent> = emptyList(),
    val tasks: List<TaskItem> = emptyList(),
    val recordings: List<RecordingSummary> = emptyList(),
    val goals: List<Goal> = emptyList(),
    val stats: Stats = Stats(),
    val inboxCount: Int = 0,
    val waiting: List<TaskItem> = emptyList(),
    val focus: List<FocusItem>? = null,
    val focusOthers: Int = 0,
    val ideasCount: Int = 0,
    val stalledCount: Int = 0,
    val duplicatesCount: Int = 0,
) {
    @Serializable data class Stats(val open: Int = 0)
    /**
     * Computed on each read and not serialized, since it has no backing field; for example, 3
     * stalled plus 2 duplicates gives 5.
     */
    val toReview: Int get() = stalledCount + duplicatesCount
}
