/*
 * Renders one Inbox row as a swipe-to-dismiss box. The task at the given index gets its own
 * swipe-confirmation callback. The callback and the row content share the busy, edit, item-list
 * and error states passed to the constructor.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

import be.pellerel.moun.data.AgendaTask

import kotlinx.coroutines.CoroutineScope

/**
 * Contenu d'une ligne d'Inbox, qu'on peut balayer.
 */
internal class InboxItemContent(
    private val items: List<AgendaTask>,
    private val coroutineScope: CoroutineScope,
    private val busyState: MutableState<Set<Int>>,
    private val edits: SnapshotStateMap<Int, InboxEdit>,
    private val itemsState: MutableState<List<AgendaTask>>,
    private val errorState: MutableState<String?>,
    private val namingState: MutableState<Pair<AgendaTask, String>?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The row reads its task by index from the constructor's list, so the index must lie
        // within that list's bounds.
        val task = items[index]
        // Callback recréé quand la tâche ou le scope change.
        val swipe = remember(coroutineScope, task) {
            SwipeConfirm(task, coroutineScope, busyState, edits, itemsState, errorState)
        }
        // The callback returns a Boolean that decides whether a swipe settles into the dismissed
        // state.
        val swipeState = rememberSwipeToDismissBoxState(
            confirmValueChange = swipe
        )

        SwipeToDismissBox(
            state = swipeState,
            backgroundContent = { SwipeBackdrop(swipeState) },
            content = { InboxSwipeRow(task, coroutineScope, edits, busyState, namingState, itemsState, errorState) }
        )
    }
}
