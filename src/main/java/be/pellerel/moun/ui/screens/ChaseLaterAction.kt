/*
 * Callback that clears the moving state, then on the given scope launches a coroutine that posts a
 * chase-later review action for one task and runs tasksListLoad with the shared states. The
 * response is decoded as Ok only for its failure effect: the decoded value is discarded, and any
 * send or decode exception is absorbed by runCatching.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import be.pellerel.moun.data.AgendaTask
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Area
import be.pellerel.moun.data.Ok
import be.pellerel.moun.data.ReviewData
import be.pellerel.moun.data.TaskGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChaseLaterAction(
    private val scope: CoroutineScope,
    private val moving: MutableState<AgendaTask?>,
    private val task: AgendaTask,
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
        // This runs before launch, so the moving state is reset even if the request later fails or
        // the scope is cancelled.
        setTasksMoving(moving, null)
        scope.launch {
            // Failures are ignored; the list is reloaded either way.
            runCatching {
                // The task id goes into the path, and the body names only the action.
                val body = Api.sendRaw(
                    "api/m/tasks/${task.id}/review",
                    "POST",
                    mapOf("action" to "chase-later"),
                )
                Api.json.decodeFromString(Ok.serializer(), body)
            }
            // This sits outside runCatching, so it runs after both success and failure.
            tasksListLoad(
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
            )
        }
    }
}
