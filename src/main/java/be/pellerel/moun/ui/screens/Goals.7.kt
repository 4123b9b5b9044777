package be.pellerel.moun.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.data.Format
import be.pellerel.moun.data.Goal
import be.pellerel.moun.data.GoalStep
import be.pellerel.moun.data.localDate
import be.pellerel.moun.ui.theme.Moun
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click handlers used by the goal detail sheet.

private fun detailStepToggle(
    step: GoalStep,
    scope: CoroutineScope,
    onToggle: () -> Unit,
    parentId: Int,
    goalState: MutableState<Goal?>,
    errors: MutableState<String?>
) {
    // Does the same as detailStepTick; both pass the step through to detailTick.
    detailTick(scope, onToggle, parentId, goalState, errors, step)
}

private fun detailLaunchOne(
    scope: CoroutineScope,
    newId: Int,
    saved: () -> Unit,
    editID: MutableState<Goal?>,
    title: MutableState<String>,
    targetText: MutableState<String>,
    currentText: MutableState<String>,
    error: MutableState<String?>,
    warning: MutableState<String?>
) {
    scope.launch {
        goalDetailLaunch1(newId, saved, editID, title, targetText, currentText, error, warning)
    }
}

private fun detailStepTick(
    step: GoalStep,
    scope: CoroutineScope,
    onToggle: () -> Unit,
    parentId: Int,
    goalState: MutableState<Goal?>,
    errors: MutableState<String?>
) {
    detailTick(scope, onToggle, parentId, goalState, errors, step)
}

private fun detailLaunchTwo(
    scope: CoroutineScope,
    saved: () -> Unit,
    newId: Int,
    editID: MutableState<Goal?>,
    title: MutableState<String>
) {
    scope.launch {
        goalDetailLaunch2(saved, newId, editID, title)
    }
}

private fun detailCloseAndLaunch(
    scope: CoroutineScope,
    s: MutableState<Boolean>,
    onClose: () -> Unit,
    action: () -> Unit,
    newId: Int
) {
    // The flag is cleared before the coroutine starts, so it changes at once even if the launched
    // work suspends or is cancelled.
    detailSetFlag(s, false)
    scope.launch {
        goalDetailLaunch3(onClose, action, newId)
    }
}

@Composable
private fun StepLine(step: GoalStep, onToggle: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the icon is clickable, not the whole row, and its description names the action the
        // tap will take.
        Icon(
            imageVector = if (step.isDone) {
                Icons.Filled.CheckCircle
            } else {
                Icons.Outlined.Circle
            },
            contentDescription = if (step.isDone) {
                "Rouvrir"
            } else {
                "Marquer comme faite"
            },
            modifier = Modifier.size(22.dp).clickable { onToggle() },
            tint = if (step.isDone) Moun.ok else Moun.muted
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = step.title,
                color = if (step.isDone) Moun.muted else Moun.ink,
                textDecoration = if (step.isDone) TextDecoration.LineThrough else null
            )
            // Steps without a due date get no second line.
            step.due?.let { dueMillis ->
                Text(
                    text = Format.day(dueMillis),
                    fontSize = 12.sp,
                    color = if (!step.isDone && dueMillis.localDate().isBefore(
                            LocalDate.now()
                        )
                    ) {
                        Moun.danger
                    } else {
                        Moun.muted
                    }
                )
            }
        }
    }
}

@Composable
fun GoalEditorSheet(goal: Goal?, onClose: () -> Unit, saved: () -> Unit) {
    // Work launched here is cancelled when the sheet leaves composition, since the scope is tied
    // to it.
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf(goal?.title ?: "") }
    val targetText = remember {
        // A missing target leaves the field empty instead of showing a zero.
        mutableStateOf(goal?.targetValue?.let { GoalFormat.number(it) } ?: "")
    }
    val currentText = remember {
        mutableStateOf(goal?.currentValue?.let { GoalFormat.number(it) } ?: "")
    }
    val unit = remember { mutableStateOf(goal?.unit ?: "") }
    val hasDue = remember { mutableStateOf(goal?.due != null) }
    // Defaults to three months from today when the goal has no due date.
    val due = remember {
        mutableStateOf(
            goal?.due?.localDate()?.atStartOfDay() ?: LocalDate.now().plusMonths(3).atStartOfDay()
        )
    }
    // Starts null for both new and existing goals, whatever goal was passed in.
    val editID = remember { mutableStateOf<Goal?>(null) }
    Sheet(onClose) {
        editorContent(goal, scope, saved, onClose, title, targetText, currentText, unit, hasDue, due, editID)
    }
}

internal fun `GoalEditorSheet_stateTextOne`(title: MutableState<String>): String = title.value

/**
 * Returns the same value as GoalEditorSheet_stateTextOne.
 */
internal fun `GoalEditorSheet_stateTextTwo`(title: MutableState<String>): String = title.value
