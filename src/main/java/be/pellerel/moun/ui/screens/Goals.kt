/*
 * Goal screens: a list of goals split into open and closed tabs, a detail sheet for one goal with
 * its steps, progress value and status actions, an editor sheet for a new or existing goal, and a
 * panel of reminder preferences. The stateful screens keep their data in MutableState holders made
 * with remember and pass those holders to top-level suspend loaders and click helpers. The helpers
 * fetch JSON through Api, decode it with Api.json and write results or error messages back into
 * the holders. Changes travel upward through callbacks: the detail sheet calls onChanged after
 * edits and step toggles, and the list answers by reloading. Depending on the helper, a failed
 * request either sets an error text shown in red or is dropped silently.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.TrackChanges
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.Auth
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Format
import be.pellerel.moun.data.Goal
import be.pellerel.moun.data.GoalData
import be.pellerel.moun.data.GoalListData
import be.pellerel.moun.data.GoalStep
import be.pellerel.moun.data.Ok
import be.pellerel.moun.data.localDate
import be.pellerel.moun.ui.components.DangerIconButton
import be.pellerel.moun.ui.components.EmptyState
import be.pellerel.moun.ui.components.Field
import be.pellerel.moun.ui.components.GhostButton
import be.pellerel.moun.ui.components.PrimaryButton
import be.pellerel.moun.ui.components.SectionTitle
import be.pellerel.moun.ui.components.Segmented
import be.pellerel.moun.ui.components.SoftButton
import be.pellerel.moun.ui.components.panel
import be.pellerel.moun.ui.theme.Moun
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Draws a goal's progress bar and its optional label beneath it; nothing is drawn without progress.
@Composable
fun GoalProgress(goal: Goal) {
    val progress = goal.progress ?: return
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(Color.White.copy(alpha = 0.06f))) {
            // The fill fraction is the goal's progress floored at 0.02, so a goal at 0 still shows
            // a 2% sliver over the faint track, and progress 0.5 fills half the 6 dp bar.
            Box(Modifier.fillMaxHeight().fillMaxWidth(progress.toFloat().coerceAtLeast(0.02f)).clip(RoundedCornerShape(3.dp)).background(Moun.accent))
        }
        goal.progressLabel?.let { Text(it, color = Moun.muted, fontSize = 12.5.sp) }
    }
}

// Draws a single goal row: its title, status icon,
// details line, progress and the next step or a prompt for one.
@Composable
fun GoalRow(goal: Goal, onClick: () -> Unit) {
    // The whole row is the tap target; it hands the tap to the caller's onClick and keeps no state
    // of its own.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Goals whose isActive is false get the muted colour for their title instead of ink.
            Text(
                goal.title,
                modifier = Modifier.weight(1f),
                if (goal.isActive) Moun.ink else Moun.muted,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
            // The check icon depends on the raw status string "achieved", not on isActive, so
            // abandoned goals get a muted title but no icon.
            if (goal.status == "achieved") {
                Icon(
                    Icons.Filled.CheckCircle,
                    contentDescription = "Atteint",
                    tint = Moun.accent,
                    modifier = Modifier.size(20.dp)
                )
            }
        }
        // Null parts drop out: an abandoned goal with area "Sales" and no due or entity label
        // reads "abandonné · Sales", and when every part is null the line is skipped. Overdue
        // goals show this line in the warning colour.
        val details = listOfNotNull(
            "abandonné".takeIf { goal.status == "abandoned" },
            goal.areaName,
            goal.dueLabel,
            goal.entityName
        )
        if (details.isNotEmpty()) {
            Text(
                details.joinToString(" · "),
                color = if (goal.isOverdue) Moun.warn else Moun.muted,
                fontSize = 12.5.sp
            )
        }
        GoalProgress(goal)
        // When needsTasks is false, the first step not yet done, in list order, appears on one
        // ellipsized line, and nothing appears if every step is done; when it is true, a warning
        // asks for the next step instead.
        if (!goal.needsTasks) {
            goal.tasks
                .firstOrNull { !it.isDone }
                ?.let {
                    Text(
                        "Ensuite : ${it.title}",
                        color = Moun.muted,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
        } else {
            Text(
                "Aucune étape prévue : quelle est la prochaine ?",
                color = Moun.warn,
                fontSize = 13.sp
            )
        }
    }
}

/** Liste des objectifs concrets. Re-déclenchée par `reloadToken` ; un tap
 *  sur une ligne ouvre sa fiche détail. */
@Composable
fun GoalsList(reloadToken: Int) {
    // The scope is tied to this composable, so reloads started from the detail sheet's onChanged
    // are cancelled when the list leaves composition.
    val scope = rememberCoroutineScope()
    // En cours vs atteints/abandonnés.
    val showClosedState = rememberSaveable { mutableStateOf(false) }
    var showClosed by showClosedState
    // Goals, selection and error use plain remember, so they start empty again after recreation,
    // while the tab choice above survives through rememberSaveable.
    val goalsState = remember { mutableStateOf<List<Goal>>(emptyList()) }
    val goals by goalsState
    val selectedGoalState = remember { mutableStateOf<Goal?>(null) }
    var selectedGoal by selectedGoalState
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    val loadError by loadErrorState
    // Keyed on showClosed and reloadToken: switching tabs or changing the token cancels any
    // running load and starts a new one with the same three holders.
    LaunchedEffect(showClosed, reloadToken) { loadGoalsEffect(showClosedState, goalsState, loadErrorState) }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 80.dp),
    ) {
        item {
            // Only the value "closed" sets showClosed; any other value clears it, and either
            // change restarts the load effect above.
            Segmented(
                options = listOf("open" to "En cours", "closed" to "Atteints ou abandonnés"),
                value = if (showClosed) "closed" else "open",
                onValueChange = { showClosed = it == "closed" },
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
        // The error line sits above the rows, and a failed goalsListLoad leaves the goals state
        // untouched, so earlier goals stay listed under the message.
        loadError?.let { item { Text(it, color = Moun.danger) } }
        // The empty state also shows while the first load is pending and after a load fails with
        // nothing loaded before.
        if (goals.isEmpty()) {
            item {
                EmptyState(
                    Icons.Outlined.TrackChanges,
                    if (showClosed) "Aucun objectif clos" else "Aucun objectif en cours",
                    if (showClosed) "" else "Un objectif est un résultat que tu vises (« 10 000 euros de CA d'ici décembre »), les tâches sont les étapes pour y arriver. Dis-le dans une note ou touche « + » : il te sera rappelé chaque matin.",
                )
            }
        }
        // Rows are indexed into goals and keyed through GoalsListKeyLookup with the id selector;
        // GoalsListItem draws each one and also receives the selection holder, and a divider
        // follows every row.
        items(goals.size, key = GoalsListKeyLookup({ it.id }, goals)) { i ->
            GoalsListItem(i, goals, selectedGoalState)
            HorizontalDivider(Modifier.fillMaxWidth(), color = Moun.line)
        }
    }

    // Fiche détail d'un objectif.
    selectedGoal?.let { g ->
        GoalDetailSheet(
            id = g.id,
            onClose = { selectedGoal = null },
            onChanged = { reloadGoals(scope, showClosedState, goalsState, loadErrorState) },
        )
    }

}

/**
 * Asks the server for status "all" when showAll is set and "active" otherwise, decodes the list,
 * and clears the error on success. Any exception only sets the error message, so the goals state
 * keeps its previous list.
 */
suspend fun goalsListLoad(
    showAll: MutableState<Boolean>,
    goals: MutableState<List<Goal>>,
    error: MutableState<String?>,
) {
    try {
        val status = if (showAll.value) "all" else "active"
        val response = Api.raw(Api.authorized("api/m/goals", mapOf("status" to status)).get().build())
        val decoded = Api.json.decodeFromString(GoalListData.serializer(), response).goals
        // With everything requested, only the goals that are no longer active are listed.
        goals.value = if (showAll.value) decoded.filterNot { it.isActive } else decoded
        error.value = null
    } catch (err: Exception) {
        error.value = err.message
    }
}

/**
 * Fire-and-forget wrapper used by the detail sheet's onChanged; the Job is dropped, so when
 * reloads overlap, whichever finishes last writes the state.
 */
private fun reloadGoals(
    scope: CoroutineScope,
    showAll: MutableState<Boolean>,
    goals: MutableState<List<Goal>>,
    error: MutableState<String?>,
) {
    scope.launch { goalsListLoad(showAll, goals, error) }
}

/**
 * Loads one goal by id into goal; a failure sets error and leaves goal as it was, so a goal
 * already on screen stays visible.
 */
suspend fun goalDetailLoad(goalId: Int, goal: MutableState<Goal?>, error: MutableState<String?>) {
    try {
        val request = Api.authorized("api/m/goals/$goalId", emptyMap()).get().build()
        val s = Api.raw(request)
        goal.value = Api.json.decodeFromString(GoalData.serializer(), s).goal
        error.value = null
    } catch (e: Exception) {
        error.value = e.message
    }
}

/**
 * Sends the opposite of the step's current isDone, so a done step sends done=false. It then
 * reloads the parent goal and only afterwards calls onToggle, so the sheet holds fresh data before
 * the caller reacts.
 */
private fun detailTick(scope: CoroutineScope, onToggle: () -> Unit, parentId: Int, goalState: MutableState<Goal?>, errors: MutableState<String?>, s: GoalStep) = scope.launch {
    // A failed toggle is ignored; the goal is reloaded either way.
    runCatching {
        val response = Api.sendRaw("api/m/tasks/${s.id}", "PATCH", mapOf("done" to !s.isDone))
        Api.json.decodeFromString(Ok.serializer(), response)
    }
    goalDetailLoad(parentId, goalState, errors)
    onToggle()
}

/**
 * Detail sheet for one goal id that loads the goal itself and then shows either the editor,
 * replacing the sheet, or the sheet with an optional delete dialog over it. Edits go through
 * patch, step ticks through detailStepTick, new steps through GoalDetailSheetTask and deletion
 * through GoalDetailSheetDelete, each given the shared holders; onChanged lets the caller refresh
 * its own data.
 */
@Composable
fun GoalDetailSheet(id: Int, onClose: () -> Unit, onChanged: () -> Unit) {
    val scope = rememberCoroutineScope()
    val goalState = remember { mutableStateOf<Goal?>(null) }
    var goal by goalState
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    var loadError by loadErrorState
    // editing and valueDraft are plain delegated vars, while the others are kept as holders
    // because helpers outside this function write into them.
    var editing by remember { mutableStateOf(false) }
    val stepTextState = remember { mutableStateOf("") }
    var stepText by stepTextState
    val hasDeadlineState = remember { mutableStateOf(false) }
    var hasDeadline by hasDeadlineState
    // The step deadline starts at this moment plus one day; a date picked through DateTimeRow
    // replaces it with that day at midnight.
    val stepDeadlineState = remember { mutableStateOf(LocalDateTime.now().plusDays(1)) }
    var stepDeadline by stepDeadlineState
    var valueDraft by remember { mutableStateOf("") }
    val confirmDeleteState = remember { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState

    // Keyed on id, so another goal triggers a fresh load. valueDraft is seeded after the load
    // returns: a current value of 1500.0 becomes GoalFormat.number(1500.0), and a missing goal or
    // value leaves the draft empty.
    LaunchedEffect(id) {
        try {
            goalDetailLoad(id, goalState, loadErrorState)
            valueDraft = goal?.currentValue?.let { GoalFormat.number(it) }.orEmpty()
        } catch (e: Throwable) {
            loadError = e.message
        }
    }

    val current = goal
    // While editing, the editor is composed instead of the sheet and the function returns early,
    // so neither the dialog nor the sheet is drawn. Its saved callback reloads this goal through
    // GoalDetailSheetReload in this sheet's scope, and closing the editor only clears editing.
    if (editing && current != null) {
        GoalEditorSheet(
            goal = current,
            onClose = { editing = false },
            saved = { scope.launch { GoalDetailSheetReload(onChanged, id, goalState, loadErrorState)() } },
        )
        return
    }
    // The dialog is drawn in addition to the sheet composed below it, not instead of it, and only
    // once the goal has loaded.
    if (confirmDelete && current != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(
                    onClick = { detailCloseAndLaunch(scope, confirmDeleteState, onClose, onChanged, id) },
                    content = ComposableSingletonsGoals.deleteText,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }, content = ComposableSingletonsGoals.cancelText)
            },
            title = ComposableSingletonsGoals.deleteTitle,
            text = ComposableSingletonsGoals.deleteMessage,
        )
    }

    // The server's reply replaces the local goal, and onChanged() runs only when the request and
    // decode both succeed.
    fun patch(body: Map<String, Any?>) = scope.launch {
        try {
            val s = Api.sendRaw("api/m/goals/$id", "PATCH", body)
            goal = Api.json.decodeFromString(GoalData.serializer(), s).goal
            onChanged()
        } catch (e: Exception) {
            loadError = e.message
        }
    }

    // The trim check only gates the request: GoalDetailSheetTask receives the state holders rather
    // than the trimmed title, so text made only of spaces sends nothing.
    fun addStep() {
        val title = stepText.trim(); if (title.isEmpty()) return
        scope.launch {
            GoalDetailSheetTask(id, onChanged, stepTextState, hasDeadlineState, stepDeadlineState, goalState, loadErrorState)()
        }
    }

    Sheet(onClose) {
        val g = goal
        // Until a goal is loaded, the sheet shows only a loading text, or the error in red, and
        // leaves the Sheet lambda.
        if (g == null) {
            Text(
                loadError ?: "Chargement",
                color = if (loadError != null) Moun.danger else Moun.muted
            )
            return@Sheet
        }
        Text(g.title, color = Moun.ink, fontSize = 18.sp, fontWeight = FontWeight.Medium)
        // Unlike GoalRow, the formatted due day comes first, before dueLabel and entityName; null
        // parts are dropped, and the line is skipped when all of them are null.
        val where = listOfNotNull(g.due?.let { Format.day(it) }, g.dueLabel, g.entityName)
        if (where.isNotEmpty()) {
            Text(
                where.joinToString(" · "),
                color = if (g.isOverdue) Moun.warn else Moun.muted,
                fontSize = 13.sp,
            )
        }

        GoalProgress(g)

        if (g.isOverdue) {
            Text(
                "L'échéance est passée : atteint, repoussé ou abandonné ?",
                color = Moun.warn,
                fontSize = 13.sp
            )
        }

        // The quick value entry appears only for active goals that have a target value.
        if (g.isActive && g.targetValue != null) {
            // Noter où on en est, sans rouvrir l'objectif entier.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label shows the current figure once it is known, while the draft holds the
                // new one being typed.
                Field(
                    valueDraft, { valueDraft = it }, label = g.currentValue?.let { GoalFormat.number(it) }
                        ?: "Où j'en suis",
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
                // The button is enabled only while GoalFormat.parse accepts the draft. The click
                // parses again and, on success, sends currentValue and clears the draft at once,
                // without waiting for the server's reply.
                SoftButton("Noter", onClick = {
                    GoalFormat.parse(valueDraft)?.let { v ->
                        patch(mapOf("currentValue" to v))
                        valueDraft = ""
                    }
                }, enabled = GoalFormat.parse(valueDraft) != null)
            }
        }

        // Open steps and the add-step form appear only for active goals, while done steps are
        // listed further down whatever the goal's status.
        if (g.isActive) {
            Text("Étapes", color = Moun.muted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            val open = g.tasks.filter { !it.isDone }
            if (open.isEmpty()) Text(
                "Aucune étape prévue. Quelle est la prochaine chose à faire pour y arriver ?",
                color = Moun.warn, fontSize = 14.sp
            )
            // Each tick toggles that step on the server, reloads this goal and then calls
            // onChanged.
            open.forEach { StepLine(it) { detailStepTick(it, scope, onChanged, id, goalState, loadErrorState) } }

            Field(
                stepText, { stepText = it }, label = "Ajouter une étape",
                singleLine = false, minLines = 3, modifier = Modifier.fillMaxWidth()
            )
            // The deadline switch and the add button stay hidden until the step text has non-blank
            // content; hasDeadline and stepDeadline keep their values while hidden.
            if (stepText.isNotBlank()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Échéance", Modifier.weight(1f), color = Moun.ink)
                    Switch(
                        checked = hasDeadline, onCheckedChange = { hasDeadline = it },
                        colors = SwitchDefaults.colors(checkedTrackColor = Moun.accent),
                    )
                }
                if (hasDeadline)
                    // Only the day matters: a pick of 14:30 on some day is stored as that day at
                    // 00:00.
                    DateTimeRow("Pour le", stepDeadline, false) {
                        stepDeadline = it.toLocalDate().atStartOfDay()
                    }
                SoftButton("Ajouter l'étape", onClick = ::addStep, leading = Icons.Outlined.Add)
            }
        }

        val done = g.tasks.filter { it.isDone }
        if (done.isNotEmpty()) {
            Text("Faites", color = Moun.muted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            done.forEach { StepLine(it) { detailStepTick(it, scope, onChanged, id, goalState, loadErrorState) } }
        }

        // Errors from loading, patching and status changes all share this single line.
        loadError?.let { Text(it, color = Moun.danger) }

        HorizontalDivider(
            color = Moun.line,
            modifier = Modifier.padding(top = 4.dp)
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Active goals offer achieved or abandoned; any other status offers a return to
            // active, labelled Rouvrir for achieved goals and Reprendre for every other status.
            if (g.isActive) {
                SoftButton(
                    "Objectif atteint", onClick = { patch(mapOf("status" to "achieved")) },
                    leading = Icons.Outlined.CheckCircle,
                )
                GhostButton(
                    "Abandonner", onClick = { patch(mapOf("status" to "abandoned")) },
                    modifier = Modifier.heightIn(min = 44.dp),
                    icon = Icons.AutoMirrored.Outlined.Undo,
                )
            } else {
                val label = if (g.status == "achieved") "Rouvrir" else "Reprendre"
                SoftButton(
                    label, onClick = { patch(mapOf("status" to "active")) },
                    leading = Icons.AutoMirrored.Outlined.Undo,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            GhostButton(
                "Modifier", onClick = { editing = true },
                modifier = Modifier.heightIn(min = 44.dp), icon = Icons.Outlined.Edit
            )
            Spacer(Modifier.weight(1f))
            // The bin button only opens the confirmation dialog; the delete request starts from
            // the dialog's confirm button.
            DangerIconButton(Icons.Outlined.Delete, "Supprimer l'objectif") { confirmDelete = true }
        }
    }
}

// Click handlers used by the goal detail sheet.

private fun detailStepTick(
    step: GoalStep,
    scope: CoroutineScope,
    onToggle: () -> Unit,
    parentId: Int,
    goalState: MutableState<Goal?>,
    errors: MutableState<String?>
) {
    // Reorders the arguments for detailTick; the Job it returns is discarded.
    detailTick(scope, onToggle, parentId, goalState, errors, step)
}

/**
 * Confirm handler of the delete dialog: the goal id, action (the sheet's onChanged) and onClose
 * are all handed to GoalDetailSheetDelete, which runs in the sheet's scope.
 */
private fun detailCloseAndLaunch(
    scope: CoroutineScope,
    confirmDelete: MutableState<Boolean>,
    onClose: () -> Unit,
    action: () -> Unit,
    goalId: Int
) {
    // The dialog is hidden before the request is launched, so it closes at once rather than after
    // the server answers.
    confirmDelete.value = false
    scope.launch {
        GoalDetailSheetDelete(goalId, action, onClose)()
    }
}

/**
 * Draws one step with a toggle icon, its title struck through when done, and an optional due day
 * beneath; only the icon is clickable.
 */
@Composable
private fun StepLine(step: GoalStep, onToggle: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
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
            // A due day turns red only for open steps dated before today: a step due yesterday is
            // red, one due today stays muted, and a done step is never red.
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

/**
 * Editor for a new goal when goal is null, or for an existing one. Its field holders are
 * remembered without keys, so they are seeded once from goal and keep the user's edits even if
 * goal changes while the sheet is open. Numbers are shown through GoalFormat.number and kept as
 * text until the save.
 */
@Composable
fun GoalEditorSheet(goal: Goal?, onClose: () -> Unit, saved: () -> Unit) {
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf(goal?.title ?: "") }
    val targetText = remember {
        mutableStateOf(goal?.targetValue?.let { GoalFormat.number(it) } ?: "")
    }
    val currentText = remember {
        mutableStateOf(goal?.currentValue?.let { GoalFormat.number(it) } ?: "")
    }
    val unit = remember { mutableStateOf(goal?.unit ?: "") }
    // hasDue follows whether the goal has a due date, while due always holds a date, so the picker
    // has a start value when the switch is turned on.
    val hasDue = remember { mutableStateOf(goal?.due != null) }
    // Defaults to three months from today when the goal has no due date.
    val due = remember {
        mutableStateOf(
            goal?.due?.localDate()?.atStartOfDay() ?: LocalDate.now().plusMonths(3).atStartOfDay()
        )
    }
    val error = remember { mutableStateOf<String?>(null) }
    Sheet(onClose) {
        GoalEditorSheetContent(goal, scope, saved, onClose, title, targetText, currentText, unit, hasDue, due, error)
    }
}

internal fun goalEditorTitle(title: MutableState<String>): String = title.value

/**
 * Parameter names differ from the caller's: resultState holds the title, valueState the target
 * text and reachedState the current value text.
 */
@Composable
private fun GoalEditorSheetContent(
    goal: Goal?,
    scope: kotlinx.coroutines.CoroutineScope,
    onSaved: () -> Unit,
    onClose: () -> Unit,
    resultState: MutableState<String>,
    valueState: MutableState<String>,
    reachedState: MutableState<String>,
    unitState: MutableState<String>,
    hasDeadlineState: MutableState<Boolean>,
    deadlineState: MutableState<LocalDateTime>,
    errorState: MutableState<String?>,
) {
    val error by errorState

    Text(
        if (goal == null) "Nouvel objectif" else "Modifier l'objectif",
        color = Moun.ink,
        fontSize = 18.sp,
        fontWeight = FontWeight.Medium,
    )
    // The title is the only required field: Enregistrer stays disabled while it is blank.
    Field(
        resultState.value,
        { resultState.value = it },
        "Le résultat visé, ex. 10 000 euros de CA",
        modifier = Modifier.fillMaxWidth(),
        singleLine = false,
        minLines = 3,
    )
    Text(
        "Un objectif est un résultat, pas une action. Ses étapes sont des tâches, " +
            "rappelées chaque matin avec lui.",
        color = Moun.muted,
        fontSize = 12.5.sp,
    )

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Field(
            valueState.value,
            { valueState.value = it },
            "Valeur visée",
            modifier = Modifier.weight(1f),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        Field(
            reachedState.value,
            { reachedState.value = it },
            "Déjà atteint",
            modifier = Modifier.weight(1f),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
    }
    Field(
        unitState.value,
        { unitState.value = it },
        "Unité, ex. euros de CA",
        modifier = Modifier.fillMaxWidth(),
    )

    // Une date butoir facultative.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Échéance", modifier = Modifier.weight(1f), color = Moun.ink)
        Switch(
            checked = hasDeadlineState.value,
            onCheckedChange = { hasDeadlineState.value = it },
            colors = SwitchDefaults.colors(checkedTrackColor = Moun.accent),
        )
    }
    if (hasDeadlineState.value) {
        // Seul le jour compte : l'heure choisie est ramenée à minuit.
        DateTimeRow(
            "Pour le",
            deadlineState.value,
            false,
            { deadlineState.value = it.toLocalDate().atStartOfDay() },
        )
    }

    error?.let { Text(it, color = Moun.danger) }

    PrimaryButton(
        "Enregistrer",
        modifier = Modifier.fillMaxWidth(),
        enabled = resultState.value.isNotBlank(),
        onClick = {
            scope.launch {
                // The raw field strings and states are passed on rather than parsed values; any
                // parsing and its error, shown through errorState, happen in GoalEditorSheetSave, off the
                // click handler in the caller's scope.
                GoalEditorSheetSave(goal, onSaved, onClose, resultState, valueState, reachedState,
                    unitState, hasDeadlineState, deadlineState, errorState)()
            }
        },
    )
}

/**
 * Reminder settings for the goals screen: notification preferences loaded
 * from the server, plus the daily goals reminder and its time picker.
 * The WhatsApp options are hidden for team members.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GoalReminderSettings() {
    val scope = rememberCoroutineScope()
    val me by Auth.me.collectAsState()
    // A user not yet known counts as no team member, so the WhatsApp switch and the Friday sweep
    // show once preferences have loaded.
    val isTeamMember = me?.teamMember == true
    // A null goalReminder means the daily reminder is off; otherwise it holds the time text.
    val goalReminderState = remember { mutableStateOf<String?>(null) }
    var goalReminder by goalReminderState
    val prefsState = remember { mutableStateOf<GoalPrefs?>(null) }
    var prefs by prefsState
    var loaded by remember { mutableStateOf(false) }
    val timeDialogState = remember { mutableStateOf(false) }
    var timeDialogOpen by timeDialogState
    // Runs once per entry into composition. On failure nothing is set, so prefs stays null and
    // loaded false: the first panel stays empty and the daily switch stays hidden.
    LaunchedEffect(Unit) {
        runCatching {
            val s = Api.raw(
                Api.authorized("api/m/preferences", emptyMap())
                    .get().build()
            )
            val p = Api.json.decodeFromString(GoalPrefs.serializer(), s)
            prefs = p
            goalReminder = p.goalReminder
            loaded = true
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    SectionTitle("Rappels")
    Column(Modifier.fillMaxWidth().panel(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        prefs?.let { p ->
            if(!isTeamMember) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Aussi sur WhatsApp",
                        Modifier.weight(1f),
                        color = if(p.whatsappReady) Moun.ink else Moun.muted
                    )
                    // Checked only when both reminderWhatsapp and whatsappReady are true, and
                    // disabled until WhatsApp is ready; the switch moves only once patchPrefs
                    // writes the server's reply into prefs.
                    Switch(
                        checked = p.reminderWhatsapp && p.whatsappReady,
                        onCheckedChange = { v ->
                            patchPrefs(scope, prefsState, goalReminderState, mapOf("reminderWhatsapp" to v))
                        },
                        enabled = p.whatsappReady,
                        colors = SwitchDefaults.colors(checkedTrackColor = Moun.accent)
                    )
                }
            }
            // The if chain runs to the end of the expression: team members get a plain period;
            // otherwise a missing WhatsApp link adds the hint to connect it, an enabled WhatsApp
            // reminder adds the group sentence, and the rest end with a period.
            Text(
                "Dis-le dans une note : « rappelle-moi demain à 9 h d'appeler Julien ». " +
                        "Ton appareil sonne à l'heure dite" +
                        if(isTeamMember) "."
                        else if(!p.whatsappReady) ". Relie WhatsApp depuis le dashboard pour le " +
                                "recevoir aussi là."
                        else if(p.reminderWhatsapp) ", et le rappel arrive aussi dans ton groupe " +
                                "Assistant." else ".",
                color = Moun.muted,
                fontSize = 13.sp
            )
            PrefSwitch(
                title = "Préparer les rendez-vous",
                subtitle = "Avec le rappel d'un rendez-vous avec quelqu'un que ta mémoire " +
                        "connaît : qui c'est, la dernière fois, les promesses, les chiffres, " +
                        "quoi demander.",
                checked = p.meetingPrep
            ) { v -> patchPrefs(scope, prefsState, goalReminderState, mapOf("meetingPrep" to v)) }
            if(!isTeamMember) {
                PrefSwitch(
                    title = "Grand ménage du vendredi",
                    subtitle = "Le vendredi à 17 h : les tâches en retard à clore ou décaler, " +
                            "et les contacts en double à fusionner.",
                    checked = p.weeklySweep
                ) { v -> patchPrefs(scope, prefsState, goalReminderState, mapOf("weeklySweep" to v)) }
            }
        }
    } }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    SectionTitle("Objectifs")
    Column(Modifier.fillMaxWidth().panel(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The switch and time row wait for the first successful load, while the explanation below
        // shows regardless.
        if(loaded) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Rappel quotidien", Modifier.weight(1f), color = Moun.ink)
            // Turning the reminder on sends 09:00 and turning it off sends null; the switch flips
            // only when the server's answer updates goalReminder.
            Switch(
                checked = goalReminder != null,
                onCheckedChange = { on ->
                    saveReminder(scope, prefsState, goalReminderState, if(on)"09:00" else null)
                },
                colors = SwitchDefaults.colors(checkedTrackColor = Moun.accent)
            )
        }
        // The time row shows only while a reminder is set, and tapping anywhere on it opens the
        // picker dialog.
        goalReminder?.let { t ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { timeDialogOpen = true },
                verticalAlignment = Alignment.Top) {
                Text("Heure", Modifier.weight(1f), color = Moun.ink)
                Text(t, color = Moun.accent)
            }
        } }
        Text(
            "Chaque jour dans ton groupe Assistant : où en est chaque objectif, " +
                    "ses prochaines étapes, et la question des étapes quand rien n'est prévu.",
            color = Moun.muted,
            fontSize = 13.sp
        )
    } }

    // ---- Daily reminder time picker ----
    if(timeDialogOpen) goalReminder?.let { t ->
        val parts = t.split(":").map { it.toIntOrNull()?:0 }
        // Parts that aren't numbers become 0 and missing parts fall back to 9 and 0, so "07:30"
        // opens at 7:30 and "8" at 8:00. The picker state sits inside the if, so it is dropped
        // when the dialog closes and seeded afresh on the next opening.
        val pickerState = rememberTimePickerState(
            initialHour = parts.getOrNull(0)?:9,
            initialMinute = parts.getOrNull(1)?:0,
            is24Hour = true
        )
        // Confirm pads both fields to two digits, so hour 7 and minute 5 become "07:05", then
        // closes the dialog before saving; dismissing closes it without a save.
        AlertDialog(
            onDismissRequest = { timeDialogOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    val newTime = "%02d:%02d".format(pickerState.hour, pickerState.minute)
                    timeDialogOpen = false
                    saveReminder(scope, prefsState, goalReminderState, newTime)
                }, content = ComposableSingletonsGoals.timeOkText)
            },
            dismissButton = { TextButton(onClick = { timeDialogOpen = false }, content = ComposableSingletonsGoals.timeCancelText) },
            text = { TimePicker(state = pickerState) }
        )
    }
}

/**
 * The switch shows checked as given and only reports each flip to onChange, so it moves only when
 * the caller's state changes.
 */
@Composable
private fun PrefSwitch(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
      Text(title, color = Moun.ink)
      Text(subtitle, color = Moun.muted, fontSize = 13.sp)
    }
    Switch(checked, onChange, colors = SwitchDefaults.colors(checkedTrackColor = Moun.accent))
  }
}

// Sends the changed preferences and takes over what the server returns; failures are ignored.
private fun patchPrefs(scope: CoroutineScope, prefs: MutableState<GoalPrefs?>, time: MutableState<String?>, body: Map<String, Any?>) = scope.launch {
  runCatching {
    val raw = Api.sendRaw("api/m/preferences", "PATCH", body)
    val loaded = Api.json.decodeFromString<GoalPrefs>(raw)
    prefs.value = loaded
    // goalReminder is refreshed from every reply, so a PATCH of any other field also resets the
    // time to whatever the server stored.
    time.value = loaded.goalReminder
  }
}

/**
 * The key is sent even when value is null, and a null value switches the daily reminder off.
 */
private fun saveReminder(scope: CoroutineScope, prefs: MutableState<GoalPrefs?>, time: MutableState<String?>, value: String?): Job =
  patchPrefs(scope, prefs, time, mapOf("goalReminder" to value))

// Closes the time picker and saves the picked time as HH:MM.
private fun confirmReminderTime(picker: TimePickerState, showPicker: MutableState<Boolean>, scope: CoroutineScope, prefs: MutableState<GoalPrefs?>, time: MutableState<String?>) {
  // The picker is hidden before the save is launched, so the dialog closes without waiting for the
  // request.
  showPicker.value = false
  saveReminder(scope, prefs, time, "%02d:%02d".format(picker.hour, picker.minute))
}
