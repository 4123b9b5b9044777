/*
 * Editor sheets for agenda events and tasks, plus the label and action pieces of a task's menu.
 * EventDetailSheet shows one event and sends status changes as a PATCH on the Compose scope; on
 * success it calls changed and then closes. EventEditorSheet and TaskEditorSheet keep every form
 * field in a remembered MutableState. They pass those holders, not their values, to saveEvent,
 * saveTask or TaskGoalSaver inside a launched coroutine, so the saver reads the latest input and
 * can write busy and error back. Choice is the label-plus-dropdown control the task editor uses
 * for estimate, goal and area. Each menu action returns a lambda that first clears the moving task
 * with setTasksMoving, then sends a single-field patch through patchTask along with the screen's
 * list, filter and review states.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.AppState
import be.pellerel.moun.data.AgendaEvent
import be.pellerel.moun.data.AgendaTask
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Area
import be.pellerel.moun.data.AreasData
import be.pellerel.moun.data.Format
import be.pellerel.moun.data.Goal
import be.pellerel.moun.data.GoalListData
import be.pellerel.moun.data.Ok
import be.pellerel.moun.data.ReviewData
import be.pellerel.moun.data.TaskGroup
import be.pellerel.moun.data.localDate
import be.pellerel.moun.data.zone
import be.pellerel.moun.recording.RecordKind
import be.pellerel.moun.recording.Recorder
import be.pellerel.moun.ui.components.Field
import be.pellerel.moun.ui.components.FieldBox
import be.pellerel.moun.ui.components.PrimaryButton
import be.pellerel.moun.ui.components.SectionTitle
import be.pellerel.moun.ui.components.Segmented
import be.pellerel.moun.ui.components.SoftButton
import be.pellerel.moun.ui.components.ToggleChip
import be.pellerel.moun.ui.theme.Moun
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shorter name for the holder of the fixed composable lambdas passed below as button content and
 * as menu-item text.
 */
private typealias Labels = ComposableSingletonsAgendaSheets

/**
 * Détail d'un rendez-vous : date, lieu, notes, préparation et enregistrements liés ; l'enregistrer,
 * le modifier, le confirmer s'il est proposé, ou l'annuler après confirmation.
 */
@Composable
internal fun EventDetailSheet(event: AgendaEvent, onClose: () -> Unit, onEdit: () -> Unit, changed: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Only shows the cancel dialog; cancelling itself happens from that dialog's confirm button.
    var confirmCancel by remember { mutableStateOf(false) }
    // Last failure message from patch; it stays on screen until a later patch fails with another
    // message.
    var error by remember { mutableStateOf<String?>(null) }
    // The reply is decoded as Ok, so a body that does not parse throws and is handled like a
    // network failure. On success changed runs before onClose; on any exception the sheet stays
    // open and shows e.message, which shows nothing when the exception carries no message.
    fun patch(body: Map<String, Any?>) = scope.launch {
        try {
            Api.json.decodeFromString(Ok.serializer(), Api.sendRaw("api/m/events/${event.id}", "PATCH", body))
            changed(); onClose()
        } catch (e: Exception) {
            error = e.message
        }
    }
    Sheet(onClose) {
        Text(event.title, color = Moun.ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Text("${Format.longDay(event.start.localDate())} · ${Format.range(event)}", color = Moun.muted, fontSize = 14.sp)
        // Only a pending (proposed) event gets this row; its button sends status "confirmed",
        // which also closes the sheet on success.
        if (event.isPending) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Proposé d'après tes notes, à confirmer", color = Moun.warn, fontSize = 13.sp, modifier = Modifier.weight(1f))
            SoftButton("Confirmer", { patch(mapOf("status" to "confirmed")) })
        }
        event.location?.let {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.Outlined.Place, null, tint = Moun.muted, modifier = Modifier.size(16.dp))
                Text(it, color = Moun.ink, fontSize = 14.sp)
            }
        }
        event.entityName?.let { Text("Avec $it", color = Moun.ink, fontSize = 14.sp) }
        event.notes?.let {
            SectionTitle("Notes")
            Text(it, color = Moun.ink, fontSize = 14.sp)
        }
        event.prep?.let {
            SectionTitle("Pour préparer")
            Text(it, color = Moun.ink, fontSize = 14.sp)
        }
        if (event.recordings.isNotEmpty()) {
            SectionTitle("Enregistrements")
            // A blank title falls back to "Enregistrement", and any empty part is dropped before
            // joining. If Format.duration gives an empty string, the line is just the title with
            // no trailing " · ". A tap closes this sheet before AppState.open shows the recording.
            event.recordings.forEach { r ->
                Text(
                    listOf(r.title.ifBlank { "Enregistrement" }, Format.duration(r.durationS)).filter { it.isNotEmpty() }.joinToString(" · "),
                    color = Moun.accent, fontSize = 14.sp,
                    modifier = Modifier.fillMaxWidth().clickable { onClose(); AppState.open(r.id) }.padding(vertical = 6.dp),
                )
            }
        }
        // The event id and title are handed to Recorder before startRecording, so the pair is
        // already set when the Meeting recording begins; the sheet then closes.
        PrimaryButton("Enregistrer ce rendez-vous", onClick = {
            Recorder.setPendingEvent(event.id to event.title)
            AppState.startRecording(RecordKind.Meeting, immediately = true)
            onClose()
        }, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onEdit, content = Labels.editText)
            // Cancelling never patches directly; it only raises the confirmation dialog below.
            TextButton(onClick = { confirmCancel = true }, content = Labels.cancelEventText)
        }
        error?.let { Text(it, color = Moun.danger) }
    }
    // Drawn outside the Sheet content. Confirming closes the dialog and then patches status
    // "cancelled", which closes the whole sheet on success. Dismissing or "keep" only lowers the
    // flag.
    if (confirmCancel) {
        AlertDialog(
            onDismissRequest = { confirmCancel = false },
            title = { Text("Annuler « ${event.title} » ?") },
            text = { Text("Il disparaît de ton agenda.") },
            confirmButton = {
                TextButton(onClick = { confirmCancel = false; patch(mapOf("status" to "cancelled")) }, content = Labels.confirmCancelEventText)
            },
            dismissButton = { TextButton(onClick = { confirmCancel = false }, content = Labels.keepText) },
        )
    }
}

/** Crée ([event] nul, le [day] donné) ou modifie un événement. */
@Composable
internal fun EventEditorSheet(event: AgendaEvent?, day: LocalDate, onClose: () -> Unit, saved: () -> Unit) {
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf(event?.title.orEmpty()) }
    val allDay = remember { mutableStateOf(event?.allDay ?: false) }
    // An existing event's start Instant is turned into local time in zone; a new event starts at
    // 09:00 on day.
    val begins = remember { mutableStateOf(event?.let { LocalDateTime.ofInstant(it.start, zone) } ?: day.atTime(9, 0)) }
    // Read from begins only at first composition: a new event on day D gets D 09:00 to D 10:00.
    val ends = remember { mutableStateOf(event?.let { LocalDateTime.ofInstant(it.end, zone) } ?: begins.value.plusHours(1)) }
    val location = remember { mutableStateOf(event?.location.orEmpty()) }
    val notes = remember { mutableStateOf(event?.notes.orEmpty()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    Sheet(onClose) {
        Text(if (event == null) "Nouvel événement" else "Modifier l'événement", color = Moun.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Field(title.value, { title.value = it }, "Titre", Modifier.fillMaxWidth())
        // Turning all-day on hides the end row and the start time, but begins and ends keep their
        // values.
        ToggleChip(allDay.value, { allDay.value = !allDay.value }, "Toute la journée")
        DateTimeRow("Début", begins.value, !allDay.value) {
            // La fin suit un début déplacé au-delà d'elle.
            if (!ends.value.isAfter(it)) ends.value = it.plusHours(1)
            // Example: end 10:00 and start moved to 10:00 is not "after", so the end becomes
            // 11:00; start moved to 09:30 leaves the end at 10:00.
            begins.value = it
        }
        // The end row has no such guard, so an end picked before the start is accepted here as is.
        if (!allDay.value) DateTimeRow("Fin", ends.value, true) { ends.value = it }
        Field(location.value, { location.value = it }, "Lieu", Modifier.fillMaxWidth())
        Field(notes.value, { notes.value = it }, "Notes", Modifier.fillMaxWidth(), singleLine = false, minLines = 3)
        error.value?.let { Text(it, color = Moun.danger) }
        // All holders go to saveEvent together. The button stays disabled while busy is true or
        // the title is empty or only whitespace.
        PrimaryButton("Enregistrer", onClick = {
            scope.launch { saveEvent(event, saved, onClose, busy, allDay, begins, title, location, notes, ends, error) }
        }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value && title.value.isNotBlank())
    }
}

/** Crée ([task] nulle) ou modifie une tâche ; une tâche existante peut devenir un objectif. */
@Composable
internal fun TaskEditorSheet(task: AgendaTask?, onClose: () -> Unit, saved: () -> Unit) {
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf(task?.title.orEmpty()) }
    val kind = remember { mutableStateOf(task?.kind ?: "todo") }
    val person = remember { mutableStateOf(task?.personName.orEmpty()) }
    // Kept apart from due, so switching the deadline off and on again restores the picked time. A
    // task with no due date starts from tomorrow at 09:00.
    val hasDue = remember { mutableStateOf(task?.due != null) }
    val due = remember { mutableStateOf(task?.due?.let { LocalDateTime.ofInstant(it, zone) } ?: LocalDate.now().plusDays(1).atTime(9, 0)) }
    // null means "Je ne sais pas" (unknown estimate).
    val minutes = remember { mutableStateOf(task?.estimateMinutes) }
    val goalId = remember { mutableStateOf(task?.goalId) }
    val areaId = remember { mutableStateOf(task?.areaId) }
    val error = remember { mutableStateOf<String?>(null) }
    // Seeded with the task's own goal, so the Objectif choice can show its title before the goal
    // list arrives.
    var goals by remember { mutableStateOf(listOfNotNull(task?.let { t -> t.goalId?.let { Goal(it, t.goalTitle.orEmpty()) } })) }
    var areas by remember { mutableStateOf(emptyList<Area>()) }
    var busy by remember { mutableStateOf(false) }
    // Runs once per sheet. Each fetch has its own runCatching, so one failing leaves the other's
    // result in place. A failure keeps the previous list (empty areas, seeded goals) and shows no
    // error.
    LaunchedEffect(Unit) {
        runCatching { areas = Api.get<AreasData>("api/m/areas").areas }
        runCatching { goals = Api.get<GoalListData>("api/m/goals", mapOf("status" to "active")).goals }
    }
    // busy disables both action buttons while action runs and is cleared once action returns.
    fun submit(action: suspend () -> Unit) = scope.launch { busy = true; action(); busy = false }
    Sheet(onClose) {
        Text(if (task == null) "Nouvelle tâche" else "Modifier la tâche", color = Moun.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Field(title.value, { title.value = it }, "Titre", Modifier.fillMaxWidth())
        Segmented(
            listOf("todo" to "À faire", "promise" to "Promesse", "waiting" to "Attendu"),
            kind.value, { kind.value = it }, Modifier.fillMaxWidth(),
        )
        if (kind.value != "todo") {
            Field(person.value, { person.value = it }, if (kind.value == "promise") "Promis à qui ?" else "Attendu de qui ?", Modifier.fillMaxWidth())
        }
        ToggleChip(hasDue.value, { hasDue.value = !hasDue.value }, "Échéance")
        if (hasDue.value) DateTimeRow("Pour le", due.value, true) { due.value = it }
        // Items waited on from someone else have no estimate choice.
        if (kind.value != "waiting") {
            Choice("Durée estimée", minutes.value?.let { estimateLabel(it) } ?: "Je ne sais pas") { close ->
                DropdownMenuItem(text = Labels.unknownLabel, onClick = { minutes.value = null; close() })
                // Labels read "5 min", "15 min", "30 min", "1 h", "2 h".
                listOf(5, 15, 30, 60, 120).forEach { m ->
                    DropdownMenuItem(text = { Text(estimateLabel(m)) }, onClick = { minutes.value = m; close() })
                }
            }
        }
        Choice("Objectif", goals.firstOrNull { it.id == goalId.value }?.title ?: "Aucun") { close ->
            DropdownMenuItem(text = Labels.noneLabel, onClick = { goalId.value = null; close() })
            goals.forEach { g -> DropdownMenuItem(text = { Text(g.title) }, onClick = { goalId.value = g.id; close() }) }
        }
        // The label prefers the loaded area's name. Until areas load, it uses the task's own
        // areaName while areaId is still set. With no area chosen it shows "Automatique". Example:
        // the task is in area "Maison" and areas are not yet loaded, so it shows "Maison"; picking
        // the automatic item sets areaId to null and shows "Automatique".
        Choice("Domaine", areas.firstOrNull { it.id == areaId.value }?.name ?: task?.areaName?.takeIf { areaId.value != null } ?: "Automatique") { close ->
            DropdownMenuItem(text = Labels.automaticLabel, onClick = { areaId.value = null; close() })
            areas.forEach { a -> DropdownMenuItem(text = { Text(a.name) }, onClick = { areaId.value = a.id; close() }) }
        }
        error.value?.let { Text(it, color = Moun.danger) }
        PrimaryButton("Enregistrer", onClick = {
            submit { saveTask(task, saved, onClose, hasDue, due, person, kind, minutes, title, goalId, areaId, error) }
        }, modifier = Modifier.fillMaxWidth(), enabled = !busy && title.value.isNotBlank())
        // Offered only for an existing task not yet linked to a goal. TaskGoalSaver is built and
        // invoked at once, and its success callback signals AppState.tasksDidChange before saved.
        if (task != null && task.goalId == null) {
            SoftButton("En faire un objectif", onClick = {
                submit { TaskGoalSaver(task, { AppState.tasksDidChange(); saved() }, onClose, error)() }
            }, modifier = Modifier.fillMaxWidth(), enabled = !busy)
        }
    }
}

/**
 * Hours use integer division: 60 gives "1 h", 120 gives "2 h", and a value such as 90 would also
 * read "1 h".
 */
private fun estimateLabel(minutes: Int) = if (minutes < 60) "$minutes min" else "${minutes / 60} h"

/** Libellé, valeur choisie ; un tap ouvre le menu des choix ([menu] reçoit de quoi le fermer). */
@Composable
private fun Choice(label: String, current: String, menu: @Composable ColumnScope.(close: () -> Unit) -> Unit) {
    // The Box anchors the DropdownMenu to the FieldBox. menu receives a lambda that lowers open,
    // which each item calls after storing its choice.
    var open by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Moun.ink, modifier = Modifier.weight(1f))
        Box {
            FieldBox(onClick = { open = true }) { Text(current, color = Moun.ink, fontSize = 14.sp) }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) { menu { open = false } }
        }
    }
}

// ── Menu d'une tâche (AgendaSheetsTaskMenuContent) ──────────────────────────────

@Composable
internal fun FocusMenuLabel(task: AgendaTask) {
    // The wording is the inverse of the current state: a pinned task offers removal.
    Text(if (task.isPinned) "Retirer du focus" else "Mettre en focus")
}

/** Le domaine, coché s'il est celui de la tâche. */
@Composable
internal fun AreaLabelContent(task: AgendaTask, area: Area) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(area.name)
        // The check mark only shows on the entry whose id equals the task's areaId; with a null
        // areaId none is checked.
        if (task.areaId == area.id) Icon(Icons.Outlined.Check, null, tint = Moun.accent, modifier = Modifier.size(16.dp))
    }
}

/** Épingle la tâche dans le focus de l'accueil, ou l'en retire. */
internal fun FocusMenuAction(
    task: AgendaTask, moving: MutableState<AgendaTask?>, scope: CoroutineScope, flat: Boolean,
    areas: MutableState<List<Area>>, area: MutableState<String>, serverFilter: String, query: MutableState<String>,
    tasks: MutableState<List<AgendaTask>>, groups: MutableState<List<TaskGroup>>, inboxCount: MutableState<Int>,
    filter: MutableState<String>, review: MutableState<ReviewData>, error: MutableState<String?>,
): () -> Unit = {
    setTasksMoving(moving, null)
    patchTask(scope, flat, areas, area, serverFilter, query, tasks, groups, inboxCount, filter, review, error, task, mapOf("pinned" to !task.isPinned))
}

/** « Juste une idée » : la tâche sort des choses à faire. */
internal fun IdeaMenuAction(
    task: AgendaTask, moving: MutableState<AgendaTask?>, scope: CoroutineScope, flat: Boolean,
    areas: MutableState<List<Area>>, area: MutableState<String>, serverFilter: String, query: MutableState<String>,
    tasks: MutableState<List<AgendaTask>>, groups: MutableState<List<TaskGroup>>, inboxCount: MutableState<Int>,
    filter: MutableState<String>, review: MutableState<ReviewData>, error: MutableState<String?>,
): () -> Unit = {
    setTasksMoving(moving, null)
    patchTask(scope, flat, areas, area, serverFilter, query, tasks, groups, inboxCount, filter, review, error, task, mapOf("idea" to true))
}

/** Range la tâche dans [target]. */
internal fun AreaMoveAction(
    task: AgendaTask, target: Area, moving: MutableState<AgendaTask?>, scope: CoroutineScope, flat: Boolean,
    areas: MutableState<List<Area>>, area: MutableState<String>, serverFilter: String, query: MutableState<String>,
    tasks: MutableState<List<AgendaTask>>, groups: MutableState<List<TaskGroup>>, inboxCount: MutableState<Int>,
    filter: MutableState<String>, review: MutableState<ReviewData>, error: MutableState<String?>,
): () -> Unit = {
    setTasksMoving(moving, null)
    patchTask(scope, flat, areas, area, serverFilter, query, tasks, groups, inboxCount, filter, review, error, task, mapOf("areaId" to target.id))
}

/** « Sans domaine » : la tâche quitte son domaine. */
internal fun ClearAreaAction(
    task: AgendaTask, moving: MutableState<AgendaTask?>, scope: CoroutineScope, flat: Boolean,
    areas: MutableState<List<Area>>, area: MutableState<String>, serverFilter: String, query: MutableState<String>,
    tasks: MutableState<List<AgendaTask>>, groups: MutableState<List<TaskGroup>>, inboxCount: MutableState<Int>,
    filter: MutableState<String>, review: MutableState<ReviewData>, error: MutableState<String?>,
): () -> Unit = {
    setTasksMoving(moving, null)
    patchTask(scope, flat, areas, area, serverFilter, query, tasks, groups, inboxCount, filter, review, error, task, mapOf("areaId" to null))
}
