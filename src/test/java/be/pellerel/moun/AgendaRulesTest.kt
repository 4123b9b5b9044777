/*
 * Unit-tests the pure agenda rules without the UI. It checks which events and tasks AgendaStore
 * puts on a day, how place assigns overlapping events to columns, and how TaskSections.of sorts
 * tasks by due day. Every timestamp is built relative to today in the app zone, so the expected
 * ids do not depend on the date of the run.
 */
package be.pellerel.moun

import be.pellerel.moun.data.AgendaEvent
import be.pellerel.moun.data.AgendaTask
import be.pellerel.moun.data.TaskSections
import be.pellerel.moun.data.zone
import be.pellerel.moun.ui.screens.AgendaStore
import be.pellerel.moun.ui.screens.place
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

/** The agenda's rules: a day's events and tasks, overlap columns, and the task sections. */
class AgendaRulesTest {
    private val day = LocalDate.now()
    /**
     * Builds an ISO instant in the app zone, day offset from today; at(1, 0) is tomorrow at
     * midnight.
     */
    private fun at(days: Long, hour: Int, minute: Int = 0) =
        day.plusDays(days).atTime(hour, minute).atZone(zone).toInstant().toString()
    private fun event(id: Int, from: String, to: String?, allDay: Boolean = false) = AgendaEvent(id, "e$id", from, to, allDay)
    private fun task(id: Int, due: String?) = AgendaTask(id, "t$id", dueAt = due)

    @Test fun dayHoldsWhatOverlapsItAllDayFirst() {
        val store = AgendaStore()
        val events = listOf(
            event(1, at(0, 14), at(0, 15)),
            event(2, at(-1, 23), at(0, 0)),  // ends at midnight: yesterday only
            event(3, at(0, 0), null, allDay = true),
            event(4, at(0, 23), at(1, 1)),  // over midnight: both days
        )
        // Event 3 comes first as all-day, then 1 and 4 by start time; event 2 is dropped because
        // it ends exactly at today's midnight.
        assertEquals(listOf(3, 1, 4), store.eventsOn(day, events).map { it.id })
        assertEquals(listOf(4), store.eventsOn(day.plusDays(1), events).map { it.id })
        // Only task 1 (today 23:30) is kept; task 2 falls on tomorrow's midnight, and task 3 has
        // no due date.
        assertEquals(listOf(1), store.tasksOn(day, listOf(task(1, at(0, 23, 30)), task(2, at(1, 0)), task(3, null))).map { it.id })
    }

    @Test fun overlappingEventsShareColumns() {
        val placed = place(listOf(
            event(1, at(0, 9), at(0, 10)),
            event(2, at(0, 9, 30), at(0, 11)),
            event(3, at(0, 10), at(0, 10, 30)),  // takes the column event 1 left
            event(4, at(0, 11), at(0, 12)),  // after the group: full width again
        )).associate { it.event.id to (it.column to it.columns) }
        // Events 1 and 2 overlap, so that group is two columns wide; 3 starts at 10:00 as 1 ends
        // and reuses column 0, while 4 starts as 2 ends.
        assertEquals(mapOf(1 to (0 to 2), 2 to (1 to 2), 3 to (0 to 2), 4 to (0 to 1)), placed)
    }

    @Test fun sectionsSplitByDueDay() {
        val sections = TaskSections.of(listOf(
            task(1, at(-1, 23)), task(2, at(0, 8)), task(3, at(1, 9)), task(4, at(6, 9)), task(5, at(7, 0)), task(6, null),
        ))
        // Day +6 still counts as this week and day +7 is later, and yesterday's 23:00 is late.
        assertEquals(
            listOf(listOf(1), listOf(2), listOf(3, 4), listOf(5), listOf(6)),
            with(sections) { listOf(late, today, week, later, undated) }.map { list -> list.map { it.id } },
        )
    }
}
