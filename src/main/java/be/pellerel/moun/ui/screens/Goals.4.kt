package be.pellerel.moun.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Goal
import be.pellerel.moun.data.GoalListData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.LocalDate

/**
 * Asks for "all" or "active" goals depending on showAll. On success the error is cleared; on any
 * exception only the error is set and the previous list stays.
 */
suspend fun goalsListLoad(
    showAll: MutableState<Boolean>,
    goals: MutableState<List<Goal>>,
    error: MutableState<String?>,
) {
    try {
        val status = if (goalsListShowAll(showAll)) "all" else "active"
        val response = Api.raw(Api.authorized("api/m/goals", mapOf("status" to status)).get().build())
        val decoded = Api.json.decodeFromString(GoalListData.serializer(), response).goals
        // With everything requested, only the goals that are no longer active are listed.
        goalsListSetGoals(goals, if (goalsListShowAll(showAll)) decoded.filterNot { it.isActive } else decoded)
        goalsListSetError(error, null)
    } catch (err: Exception) {
        goalsListSetError(error, err.message)
    }
}

@Composable
fun GoalDetailSheet(goalId: Int, onClose: () -> Unit, changed: () -> Unit) {
    val scope = rememberCoroutineScope()
    val goal = remember { mutableStateOf<Goal?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val text = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    // Defaults to local midnight at the start of tomorrow, not the current time plus one day.
    val dueDate = remember { mutableStateOf(LocalDate.now().plusDays(1).atStartOfDay()) }
    val note = remember { mutableStateOf("") }
    val showEditor = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    // Keyed on goalId, so a new id cancels the running load and starts another. Leaving
    // composition cancels it too.
    LaunchedEffect(goalId) { goalDetailSheetLoad(goalId, goal, error) }

    Sheet(onClose) {
        goalDetailSheetLambda25(
            scope = scope,
            goalId = goalId,
            changed = changed,
            goal = goal,
            error = error,
            note = note,
            text = text,
            saving = saving,
            dueDate = dueDate,
            showEditor = showEditor,
            showDelete = showDelete,
        )
    }

    if (goalDetailSheetShowEditor(showEditor)) {
        // The editor opens only after the goal has loaded; while it is still null, nothing is
        // drawn even if showEditor is true.
        goalDetailSheetGoal(goal)?.let { current ->
            GoalEditorSheet(
                goal = current,
                onClose = { goalDetailSheetSetShowEditor(showEditor, false) },
                onSaved = {
                    goalDetailSheetLambda26(
                        scope = scope,
                        changed = changed,
                        goalId = goalId,
                        goal = goal,
                        error = error,
                    )
                },
            )
        }
    }

    if (goalDetailSheetShowDelete(showDelete)) {
        // Deletion runs only from the confirm button. Dismissing or cancelling just hides the
        // dialog.
        AlertDialog(
            onDismissRequest = { goalDetailSheetSetShowDelete(showDelete, false) },
            confirmButton = {
                TextButton(onClick = {
                    goalDetailSheetLambda28(
                        scope = scope,
                        showDelete = showDelete,
                        changed = changed,
                        onClose = onClose,
                        goalId = goalId,
                    )
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { goalDetailSheetSetShowDelete(showDelete, false) }) {
                    Text("Cancel")
                }
            },
            title = { Text("Delete goal?") },
            text = { Text("This cannot be undone.") },
        )
    }
}

private fun goalsListLambda1(
    scope: CoroutineScope,
    showAll: MutableState<Boolean>,
    goals: MutableState<List<Goal>>,
    error: MutableState<String?>,
) {
    // Runs in the caller's scope, so leaving composition cancels the load.
    scope.launch { goalsListLoad(showAll, goals, error) }
}
