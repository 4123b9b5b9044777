/*
 * Decides whether a swipe target value is accepted: StartToEnd runs the accept helper and
 * EndToStart runs the dismiss helper, each with the task and the shared state this object holds,
 * and both return true; any other value returns false and runs nothing.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import be.pellerel.moun.data.AgendaTask

import kotlinx.coroutines.CoroutineScope

/** Confirmation du glissement : droite→accepter, gauche→écarter, sinon refus. */
internal class SwipeConfirm(
    private val task: AgendaTask,
    private val scope: CoroutineScope,
    private val busy: MutableState<Set<Int>>,
    private val edits: SnapshotStateMap<Int, InboxEdit>,
    private val items: MutableState<List<AgendaTask>>,
    private val error: MutableState<String?>,
) : (SwipeToDismissBoxValue) -> Boolean {
    override operator fun invoke(v: SwipeToDismissBoxValue) = when (v) {
        // The returned true does not depend on what the helper does.
        SwipeToDismissBoxValue.StartToEnd -> { inboxScreenAccept(scope, busy, edits, items, error, task); true }
        SwipeToDismissBoxValue.EndToStart -> { inboxScreenDismiss(scope, busy, items, edits, error, task); true }
        else -> false
    }
}
