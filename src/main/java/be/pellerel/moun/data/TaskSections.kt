/*
 * Splits agenda tasks into five buckets by due day relative to the current date, then exposes them
 * merged, counted, or as labelled non-empty groups.
 */
package be.pellerel.moun.data

import java.time.LocalDate
import kotlinx.serialization.Serializable

/** Catégories de l'agenda transverse. */
@Serializable
data class TaskSections(
    val late: List<AgendaTask> = emptyList(),
    val today: List<AgendaTask> = emptyList(),
    val week: List<AgendaTask> = emptyList(),
    val later: List<AgendaTask> = emptyList(),
    val undated: List<AgendaTask> = emptyList(),
) {
    companion object {
        /**
         * Each filter keeps input order, and the date ranges don't overlap, so a dated task lands
         * in at most one bucket.
         */
        fun of(tasks: List<AgendaTask>): TaskSections {
            // Read once so every filter compares against the same day.
            val today = LocalDate.now()
            val srLate = tasks.filter { it.due?.localDate()?.isBefore(today) == true }
            val srToday = tasks.filter { it.due?.localDate() == today }
            // Strictly after today and before today plus seven: with today the 10th, a task due
            // the 16th lands here, one due the 17th goes to later.
            val srWeek = tasks.filter { t ->
                t.due?.localDate()?.let {
                    it.isAfter(today) && it.isBefore(today.plusDays(7))
                } == true
            }
            val srLater = tasks.filter { t ->
                t.due?.localDate()?.let { !it.isBefore(today.plusDays(7)) } == true
            }
            val srUndated = tasks.filter { it.due == null }
            return TaskSections(srLate, srToday, srWeek, srLater, srUndated)
        }
    }

    /**
     * Concatenated in bucket order, so input order is kept only within each bucket.
     */
    val all: List<AgendaTask> get() = late + today + week + later + undated

    /** Nombre de tâches dans l'agenda transverse. */
    val size: Int get() = late.size + today.size + week.size + later.size + undated.size

    /** Catégories nommées (non vides), dans l'ordre d'affichage. */
    val titled: List<Pair<String, List<AgendaTask>>>
        get() = listOf(
            "En retard" to late,
            "Aujourd'hui" to today,
            "Cette semaine" to week,
            "Plus tard" to later,
            "Sans date" to undated,
        ).filter { it.second.isNotEmpty() }
}
