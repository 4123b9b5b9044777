/*
 * Draws one inbox task row from shared screen state and routes its callbacks back into it: edits
 * are stored under the task id, naming records the task with a kind, and accept or dismiss hand
 * all that state and the task to the screen's helpers.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

import be.pellerel.moun.data.AgendaTask

import kotlinx.coroutines.CoroutineScope

/** Contenu d'une ligne glissable : InboxRow avec ses rappels d'édition,
 *  de nommage, d'acceptation et d'écart. */
@Composable
internal fun RowScope.InboxSwipeRow(
    t: AgendaTask,
    scope: CoroutineScope,
    edits: SnapshotStateMap<Int, InboxEdit>,
    busy: MutableState<Set<Int>>,
    naming: MutableState<Pair<AgendaTask, String>?>,
    items: MutableState<List<AgendaTask>>,
    error: MutableState<String?>,
) {
    val edit = inboxScreenEditOf(edits, t)
    // The row is busy when the task id is in the current set; reading busy.value here makes the
    // row recompose when that set changes.
    val isBusy = busy.value.contains(t.id)
    InboxRow(
        task = t,
        edit = edit,
        busy = isBusy,
        onEdit = remember(t) { { it: InboxEdit -> edits[t.id] = it } },
        onNaming = remember(t) { { kind: String -> naming.value = t to kind } },
        onAccept = remember(scope, t) { { inboxScreenAccept(scope, busy, edits, items, error, t) } },
        onDismiss = remember(scope, t) { { inboxScreenDismiss(scope, busy, items, edits, error, t) } },
    )
}
