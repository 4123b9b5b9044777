/*
 * Callback that clears the moving state and then calls patchTask to set idea to false on one task.
 * It passes through the same list states that ChaseLaterAction and TasksLoadAction hold. Clearing
 * comes first and does not depend on the patch's outcome.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import be.pellerel.moun.data.AgendaTask
import be.pellerel.moun.data.Area
import be.pellerel.moun.data.ReviewData
import be.pellerel.moun.data.TaskGroup
import kotlinx.coroutines.CoroutineScope

/**
 * Launches nothing itself. It hands scope to patchTask with a single field change.
 */
internal class NotIdeaAction(
    private val task: AgendaTask,
    private val moving: MutableState<AgendaTask?>,
    private val scope: CoroutineScope,
    private val flat: Boolean,
    private val areas: MutableState<List<Area>>,
    private val area: MutableState<String>,
    private val serverFilter: String,
    private val query: MutableState<String>,
    private val tasks: MutableState<List<AgendaTask>>,
    private val groups: MutableState<List<TaskGroup>>,
    private val inboxCount: MutableState<Int>,
    private val filter: MutableState<String>,
    private val review: MutableState<ReviewData>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // This is done first and unconditionally, in the same order ChaseLaterAction uses.
        setTasksMoving(moving, null)
        patchTask(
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
            error,
            task,
            mapOf("idea" to false),
        )
    }
}
