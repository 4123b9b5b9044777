package be.pellerel.moun.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.data.Format
import be.pellerel.moun.data.Goal
import be.pellerel.moun.data.GoalStep
import be.pellerel.moun.ui.components.DangerIconButton
import be.pellerel.moun.ui.components.Field
import be.pellerel.moun.ui.components.GhostButton
import be.pellerel.moun.ui.components.SoftButton
import be.pellerel.moun.ui.theme.Moun
import java.time.LocalDateTime
import kotlinx.coroutines.launch

@Composable
private fun GoalDetailSheet(id: Int, onClose: () -> Unit, onChanged: () -> Unit, onAsk: () -> Unit) {
    val scope = rememberCoroutineScope()
    var goal by remember { mutableStateOf<Goal?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf(false) }
    var stepText by remember { mutableStateOf("") }
    var hasDeadline by remember { mutableStateOf(false) }
    // The default deadline is tomorrow. It only matters once hasDeadline is switched on.
    var stepDeadline by remember { mutableStateOf(LocalDateTime.now().plusDays(1)) }
    var valueDraft by remember { mutableStateOf("") }
    var confirmDelete by remember { mutableStateOf(false) }

    LaunchedEffect(id) {
        try {
            goal = GoalsApi.get(id)
            // Prefills the field with the stored value, or leaves it empty when there is none.
            valueDraft = goal?.currentValue?.plain().orEmpty()
        } catch (e: Throwable) {
            loadError = e.message
        }
    }

    // Copied into a local val because a delegated var cannot be smart-cast to non-null.
    val current = goal
    if (editing && current != null) {
        GoalForm(
            initial = current,
            onCancel = { editing = false },
            onSave = { input ->
                scope.launch {
                    try {
                        GoalsApi.update(id, input); editing = false; onChanged()
                    } catch (e: Throwable) {
                        loadError = e.message
                    }
                }
            },
        )
        // While editing, the form replaces the whole sheet, so nothing below this point renders
        // until editing is cancelled or saved.
        return
    }
    // Unlike editing, the dialog is drawn on top and the sheet below keeps rendering.
    if (confirmDelete && current != null) {
        ConfirmDialog(
            title = "Supprimer « ${current.title} » ?",
            message = "L'objectif et ses étapes seront effacés. Publica le garde dans son corbeille.",
            confirmLabel = "Supprimer", danger = true,
            onDismiss = { confirmDelete = false },
            onConfirm = {
                scope.launch {
                    try {
                        // The parent is told about the change before the sheet closes, so it can
                        // refresh its list.
                        GoalsApi.delete(id); confirmDelete = false; onChanged(); onClose()
                    } catch (e: Throwable) {
                        loadError = e.message
                    }
                }
            },
        )
    }

    fun patch(patch: Map<String, Any?>) = scope.launch {
        try {
            // A null reply from update throws here and is reported through loadError like any
            // other failure.
            goal = GoalsApi.update(id, patch)!!; onChanged()
        } catch (e: Throwable) {
            loadError = e.message
        }
    }

    fun markDone(task: GoalStep) {
        scope.launch {
            try {
                goal = GoalsApi.completeTask(id, task.id, look(task)); onChanged()
            } catch (e: Throwable) {
                loadError = e.message
            }
        }
    }

    fun reopen(task: GoalStep) {
        scope.launch {
            try {
                goal = GoalsApi.reopenTask(id, task.id); onChanged()
            } catch (e: Throwable) {
                loadError = e.message
            }
        }
    }

    fun addStep() {
        // Whitespace-only text adds nothing. The field is cleared only after the server accepts
        // the step, so a failed add keeps the text for another try.
        val title = stepText.trim(); if (title.isEmpty()) return
        // With the switch off the step gets no due date, even if a date was picked earlier;
        // stepDeadline keeps that date for the next time the switch is turned on.
        val due = if (hasDeadline) stepDeadline else null
        scope.launch {
            try {
                goal = GoalsApi.addTask(id, due, title, look(), null)!!; stepText = ""; onChanged()
            } catch (e: Throwable) {
                loadError = e.message
            }
        }
    }

    AppSheet(onClose, pinned = true) {
        // Reads the state again inside the sheet for the same smart-cast reason. Until the load
        // finishes this shows either the error or the loading text.
        val g = goal
        if (g == null) {
            Text(
                loadError ?: "Chargement",
                color = if (loadError != null) Moun.danger else Moun.muted
            )
            return@AppSheet
        }
        Text(g.title, color = Moun.ink, fontSize = 18.sp, fontWeight = FontWeight.Medium)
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

        if (g.isActive && g.targetValue != null) {
            // Noter où on en est, sans rouvrir l'objectif entier.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Field(
                    valueDraft, { valueDraft = it }, placeholder = g.currentValue?.let { GoalFormat.number(it) }
                        ?: "Où j'en suis",
                    modifier = Modifier.weight(1f),
                    keyboard = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
                SoftButton("Noter", onClick = {
                    GoalFormat.parse(valueDraft)?.let { v ->
                        patch(mapOf("currentValue" to v))
                        // The draft is cleared as soon as the update is launched, without waiting
                        // for it to finish.
                        valueDraft = ""
                    }
                }, enabled = GoalFormat.parse(valueDraft) != null)
            }
        }

        if (g.isActive) {
            Text("Étapes", color = Moun.muted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            // Open steps and the add field are shown only for active goals. Done steps are listed
            // whatever the status.
            val open = g.tasks.filter { !it.isDone }
            if (open.isEmpty()) Text(
                "Aucune étape prévue. Quelle est la prochaine chose à faire pour y arriver ?",
                color = Moun.warn, fontSize = 14.sp
            )
            open.forEach { StepLine(it) { markDone(it) } }

            Field(
                stepText, { stepText = it }, placeholder = "Ajouter une étape",
                singleLine = false, minLines = 3, modifier = Modifier.fillMaxWidth()
            )
            // The deadline switch and the add button stay hidden until some non-blank text is
            // typed.
            if (stepText.isNotBlank()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Échéance", Modifier.weight(1f), color = Moun.ink)
                    Switch(
                        checked = hasDeadline, onCheckedChange = { hasDeadline = it },
                        colors = SwitchDefaults.colors(checkedTrackColor = Moun.accent),
                    )
                }
                if (hasDeadline)
                    DateTimeRow("Pour le", stepDeadline, false) {
                        // Only the date is kept: picking 14:30 on the 12th stores midnight on the
                        // 12th.
                        stepDeadline = it.toLocalDate().atStartOfDay()
                    }
                SoftButton("Ajouter l'étape", onClick = ::addStep, leading = Icons.Outlined.Add)
            }
        }

        val done = g.tasks.filter { it.isDone }
        if (done.isNotEmpty()) {
            Text("Faites", color = Moun.muted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            done.forEach { StepLine(it) { reopen(it) } }
        }

        loadError?.let { Text(it, color = Moun.danger) }

        HorizontalDivider(
            color = Moun.line,
            modifier = Modifier.padding(top = 4.dp)
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            if (g.isActive) {
                SoftButton(
                    "Objectif atteint", onClick = { patch(mapOf("status" to "achieved")) },
                    leading = Icons.Outlined.CheckCircle,
                )
                GhostButton(
                    "Abandonner", onClick = { patch(mapOf("status" to "abandoned")) },
                    modifier = Modifier.heightIn(min = 44.dp),
                    leading = Icons.AutoMirrored.Outlined.Undo,
                )
            } else {
                // "achieved" shows "Rouvrir" and any other inactive status shows "Reprendre". Both
                // set the status back to "active".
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
                modifier = Modifier.heightIn(min = 44.dp), leading = Icons.Outlined.Edit
            )
            Spacer(Modifier.weight(1f))
            DangerIconButton(Icons.Outlined.Delete, "Supprimer l'objectif") { confirmDelete = true }
        }
    }
}

@Composable
private fun GoalProgress(g: Goal) {
    // The first match wins: a numeric target, then points, then a plain count of steps.
    when {
        g.targetValue != null -> {
            // A missing current value counts as 0, so the bar starts empty.
            val now = g.currentValue ?: 0.0;
            val target = g.targetValue
            val fraction = GoalFormat.fraction(now, target).toFloat()
            Text(
                "${GoalFormat.number(now)} / ${GoalFormat.number(target)} ${g.unit ?: ""}".trim(),
                color = Moun.ink, fontSize = 14.sp,
            )
            LinearProgressIndicator(
                progress = { fraction }, Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                color = Moun.accent, trackColor = Moun.line,
            )
        }

        g.points.isNotEmpty() -> Text(
            "${GoalFormat.number(g.pointsEarned)} / ${GoalFormat.number(g.totalPoints)} points · ${
                GoalFormat.percent(
                    g.fraction,
                    g.totalPoints
                )
            }",
            color = Moun.ink,
            fontSize = 14.sp,
        )

        else -> {
            // done is derived from the total. For example, 5 steps with 2 open give "3 fait(es) ·
            // 2 à venir".
            val open = g.tasks.count { !it.isDone }; val done = g.tasks.size - open
            Text(
                if (g.tasks.isEmpty()) "Aucune étape pour l'instant" else "$done fait(es) · $open à venir",
                Modifier.padding(vertical = 2.dp), color = Moun.ink, fontSize = 14.sp,
            )
        }
    }
}

// Une étape : son titre, son échéance dessous et son action à droite.
@Composable
private fun StepLine(
    task: GoalStep, onClick: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                "- ${task.title}",
                color = if (task.isDone) Moun.muted else Moun.ink, fontSize = 14.sp,
            )
            task.due?.let {
                Text(
                    Format.day(it),
                    color = if (task.isOverdue) Moun.warn else Moun.muted, fontSize = 11.sp,
                )
            }
        }
        // The label follows the step's state, but the caller decides what a tap does.
        Text(
            if (task.isDone) "Rouvrir" else "Fait",
            color = Moun.accent, modifier = Modifier.clickable { onClick() }
        )
    }
}
