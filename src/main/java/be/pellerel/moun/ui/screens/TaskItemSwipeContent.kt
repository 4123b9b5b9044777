/*
 * Builds one swipeable task row. TaskLine gets remembered callback objects for toggling done,
 * moving, reloading, nudging and editing. A DropdownMenu in the same Box holds the move menu.
 * Whether the menu is shown comes from the moving state holder, which is also handed to the move
 * and clear actions. Only the row whose task id matches the held task is expanded.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import be.pellerel.moun.data.AgendaTask

/** The content of a swipeable task line: the line itself and its move menu. */
@Composable
internal fun RowScope.SwipeContent(
    task: AgendaTask, scope: kotlinx.coroutines.CoroutineScope,
    areas: MutableState<List<be.pellerel.moun.data.Area>>,
    area: MutableState<String>,
    serverFilter: String, query: MutableState<String>,
    flat: Boolean,
    tasks: MutableState<List<AgendaTask>>,
    groups: MutableState<List<be.pellerel.moun.data.TaskGroup>>,
    inboxCount: MutableState<Int>,
    filter: MutableState<String>,
    review: MutableState<be.pellerel.moun.data.ReviewData>,
    error: MutableState<String?>,
    moving: MutableState<AgendaTask?>,
    nudge: MutableState<String?>,
    editing: MutableState<AgendaTask?>
) {
    Box {
        // A task counts as live only when it is not an idea, not done and not waiting. Both the
        // move action and the menu content receive this flag.
        val live = !task.isIdea && !task.isDone && !task.isWaiting
        // Only live to-dos that are not attached to a goal.
        val canDo = live && task.kind == "todo" && task.goalId == null
        // The remember keys decide when each callback is rebuilt. A new task, scope, flat flag or
        // serverFilter replaces it, while the holders that are not keys are captured from the
        // build that made it.
        val update: () -> Unit = remember(scope, area, serverFilter, query, flat, filter, task) {
            TaskDoneToggle(
                task,
                scope,
                flat,
                areas,
                area,
                serverFilter,
                query,
                tasks,
                groups,
                inboxCount,
                filter,
                review,
                error
            )
        }
        val move: () -> Unit = remember(task, live) {
            TaskMoveAction(task, live, areas, moving)
        }
        val reload: () -> Unit = remember(scope, area, serverFilter, query, flat, filter) {
            TasksLoadAction(
                scope,
                flat,
                areas,
                area,
                serverFilter,
                query,
                tasks,
                groups,
                inboxCount,
                filter,
                review,
                error
            )
        }
        // With no keys, NudgeAction is built once and keeps the nudge holder from the first
        // composition.
        val nudgeDue: (String) -> Unit = remember { NudgeAction(nudge) }
        val editTask: () -> Unit = remember(task) {
            EditTaskAction(
                task,
                editing
            )
        }

        TaskLine(
            task, update, move, reload, nudgeDue, editTask
        )

        // Reading moving.value during composition makes this row recompose whenever the moving
        // task changes, and that is what opens and closes its menu.
        val menuTarget = moving.value
        DropdownMenu(
            expanded = (menuTarget?.id == task.id),
            onDismissRequest = remember { ClearMovingAction(moving) },
            content = { with(AgendaSheetsTaskMenuContent(task, scope, area, serverFilter, query, flat, filter, live, canDo, moving, areas, tasks, groups, inboxCount, review, error)) { invoke() } }
        )
    }
}
