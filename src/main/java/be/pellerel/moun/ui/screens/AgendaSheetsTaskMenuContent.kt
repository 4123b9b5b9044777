/*
 * Builds the entries of a task's dropdown menu as a composable run on a ColumnScope, so the caller
 * places it inside a menu's column. Each entry's click handler is an action object built from the
 * task plus the shared MutableState holders for areas, tasks, groups, inbox count, review data,
 * error and the moving task, so every action gets the same screen state to read and update.
 * Handlers are memoized with remember, keyed on the scope, area, filter, query, flat flag and
 * task, so a new action is built only when one of those keys changes. Entries keep a fixed order:
 * task-state actions first, then the area section.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import be.pellerel.moun.data.AgendaTask
import be.pellerel.moun.data.Area
import be.pellerel.moun.data.ReviewData
import be.pellerel.moun.data.TaskGroup
import be.pellerel.moun.ui.theme.Moun

import kotlinx.coroutines.CoroutineScope

// Contenu du menu déroulant d'une tâche : actions selon l'état de la tâche,
// puis, s'il existe des domaines, la liste des domaines où la ranger.
internal class AgendaSheetsTaskMenuContent(
    private val task: AgendaTask,
    private val scope: CoroutineScope,
    private val areaState: MutableState<String>,
    private val serverFilter: String,
    private val queryState: MutableState<String>,
    private val flat: Boolean,
    private val filterState: MutableState<String>,
    private val canFocus: Boolean,
    private val canIdea: Boolean,
    private val movingState: MutableState<AgendaTask?>,
    private val areasState: MutableState<List<Area>>,
    private val tasksState: MutableState<List<AgendaTask>>,
    private val groupsState: MutableState<List<TaskGroup>>,
    private val inboxCountState: MutableState<Int>,
    private val reviewState: MutableState<ReviewData>,
    private val errorState: MutableState<String?>,
) {
    /**
     * As an operator extension on ColumnScope, an instance is called like a function inside a
     * column-scoped lambda such as a menu's content. Reading areasState.value below makes this
     * composable recompose when the area list changes.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        if (task.toChase) {
            DropdownMenuItem(
                text = ComposableSingletonsAgendaSheets.chaseLaterLabel,
                onClick = remember(
                    scope, task, areaState, serverFilter, queryState, flat, filterState,
                ) {
                    // The state holders are handed to the action but are not remember keys, so
                    // swapping one of them alone does not rebuild the handler. This action takes
                    // its arguments in its own order (scope first, movingState before task),
                    // unlike the entries below.
                    ChaseLaterAction(
                        scope, movingState, task,
                        flat, areasState,
                        areaState, serverFilter, queryState, tasksState, groupsState,
                        inboxCountState, filterState, reviewState, errorState,
                    )
                },
            )
        }


        // Shown only for idea tasks; the label is a shared precomputed composable, like the
        // chase-later, idea and no-area labels.
        if (task.isIdea) {
            DropdownMenuItem(
                text = ComposableSingletonsAgendaSheets.makeTaskLabel,
                onClick = remember(
                    scope, areaState, serverFilter, queryState, flat, filterState, task
                ) {
                    NotIdeaAction(
                        task, movingState, scope,
                        flat, areasState, areaState,
                        serverFilter, queryState, tasksState, groupsState,
                        inboxCountState, filterState, reviewState, errorState,
                    )
                },
            )
        }
        // canFocus and canIdea come from the caller and are independent of the task flags, so
        // anywhere from none to all four conditional entries can appear.
        if (canFocus) {
            // Unlike the fixed labels, the focus label is composed from the task, so its text can
            // vary per task.
            DropdownMenuItem(
                text = { FocusMenuLabel(task) },
                onClick = remember(
                    scope, areaState, serverFilter, queryState, flat, filterState, task
                ) {
                    FocusMenuAction(
                        task, movingState, scope,
                        flat, areasState, areaState,
                        serverFilter, queryState, tasksState, groupsState,
                        inboxCountState, filterState, reviewState, errorState,
                    )
                },
            )
        }

        if (canIdea) {
            DropdownMenuItem(
                text = ComposableSingletonsAgendaSheets.ideaLabel,
                onClick = remember(
                    scope, areaState, serverFilter, queryState, flat, filterState, task
                ) {
                    IdeaMenuAction(
                        task, movingState, scope,
                        flat, areasState, areaState,
                        serverFilter, queryState, tasksState, groupsState,
                        inboxCountState, filterState, reviewState, errorState,
                    )
                },
            )
        }
        // The whole section, header included, is skipped when no areas exist. With areas [A, B] it
        // adds the header, two area entries and a final no-area entry, four rows in all.
        if (areasState.value.isNotEmpty()) {
            Text(
                "Ranger dans",
                fontSize = 12.sp,
                color = Moun.muted,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            )
            for (area in areasState.value) {
                // area is part of the remember key so each row's handler targets its own area.
                // Rows are remembered by position in the loop, so this key check rebuilds a
                // handler when the list order shifts.
                DropdownMenuItem(
                    text = { AreaLabelContent(task, area) },
                    onClick = remember(
                        scope, areaState, serverFilter, queryState, flat, filterState, task,
                        area
                    ) {
                        // Receives both the task and the chosen area, plus the same movingState
                        // shared by every action.
                        AreaMoveAction(
                            task, area, movingState, scope,
                            flat, areasState, areaState,
                            serverFilter, queryState, tasksState, groupsState,
                            inboxCountState, filterState, reviewState, errorState,
                        )
                    },
                )
            }
            // Always the last row of the section, and shown only when at least one area exists.
            DropdownMenuItem(
                text = ComposableSingletonsAgendaSheets.noAreaLabel,
                onClick = remember(
                    scope, areaState, serverFilter, queryState, flat, filterState, task
                ) {
                    // Takes the same arguments as the area move action, minus the area.
                    ClearAreaAction(
                        task,
                        movingState,
                        scope,
                        flat,
                        areasState,
                        areaState,
                        serverFilter,
                        queryState,
                        tasksState,
                        groupsState,
                        inboxCountState,
                        filterState,
                        reviewState,
                        errorState
                    )
                },
            )
        }
    }
}
