/*
 * Renders one conversation turn per LazyColumn index as a Bubble and wires its actions. Redo
 * resends the turn's content through send, using the shared turns list, sending flag, input and
 * error state. Delete only stores the turn in toDelete, so the removal itself is left to whatever
 * observes that state.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import be.pellerel.moun.data.Turn

import kotlinx.coroutines.CoroutineScope

/** Item content for the assistant conversation LazyColumn. */
private class AssistantItemContent(
    private val items: List<Turn>,
    private val input: MutableState<String>,
    private val coroutineScope: CoroutineScope,
    private val turns: SnapshotStateList<Turn>,
    private val sending: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val toDelete: MutableState<Turn?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws when index is out of range, so the item count given to the list must
        // match items.size.
        val t = items[index]
        Bubble(
            t = t,
            onRedo = if (t.role == "user") {
                { send(turns, coroutineScope, sending, input, error, t.content) }
            } else {
                // Only turns whose role is exactly "user" get a redo action; assistant and any
                // other role get none.
                null
            },
            onDelete = { toDelete.value = t },
        )
    }
}
