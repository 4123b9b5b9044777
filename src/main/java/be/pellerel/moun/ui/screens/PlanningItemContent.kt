/*
 * Draws one day of a scrolling planning list: a date badge beside a column of that day's events
 * and tasks, with a divider underneath. The store picks each day's entries out of the shared event
 * and task lists. Because the row reads those states while composing, a change to either list
 * recomposes the row.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.data.AgendaEvent
import be.pellerel.moun.data.AgendaTask
import be.pellerel.moun.ui.theme.Moun
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

class PlanningItemContent(
    private val items: List<LocalDate>,
    private val store: AgendaStore,
    private val events: State<List<AgendaEvent>>,
    private val tasks: State<List<AgendaTask>>,
    private val onEvent: (AgendaEvent) -> Unit,
    private val coroutineScope: CoroutineScope
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, itemIndex: Int) {
        // itemIndex must be a valid index into items, or this throws.
        val date = items[itemIndex]
        // Reading .value here subscribes the row to the state, so an updated list redraws every
        // visible day.
        val dayEvents = store.eventsOn(date, events.value)
        val dayTasks = store.tasksOn(date, tasks.value)

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            DayBadge(date, Modifier.width(48.dp))
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The placeholder appears only when the day has neither events nor tasks.
                if (dayEvents.isEmpty() && dayTasks.isEmpty()) {
                    Text(
                        "Rien de prévu",
                        color = Moun.muted,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(vertical = 10.dp),
                    )
                }
                dayEvents.forEach {
                    // Keying remember on the callback and the event keeps one action object across
                    // recompositions and rebuilds it only when either changes.
                    EventChip(it, action = remember(onEvent, it) { PlanningViewOpenEvent(onEvent, it) })
                }
                dayTasks.forEach {
                    // The toggle is rebuilt only when the scope, store or task changes.
                    TaskChip(it, toggle = remember(coroutineScope, store, it) { PlanningViewToggleDone(coroutineScope, store, it) })
                }
            }
        }
        // The 76.dp inset is 16 row padding + 48 badge width + 12 spacing, so the divider starts
        // under the content column.
        HorizontalDivider(Modifier.padding(start = 76.dp), color = Moun.line)
    }
}
