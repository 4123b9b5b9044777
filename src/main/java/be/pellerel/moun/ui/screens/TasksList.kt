/*
 * Shows one tab of tasks as a lazy list with search, filter chips and domain chips, and keeps it
 * in step with the server. TasksList holds all screen state in remembered MutableState holders and
 * passes those same holders to tasksListLoad, patchTask and the row helpers, which write their
 * results back so Compose redraws. A LaunchedEffect keyed on the list, filter, domain, search and
 * reload token runs the load again; a row PATCH reloads as well and then sets its own error. Open
 * tasks with no search are grouped by domain and due section, and anything else is flat; the
 * editor and relance dialog show while their holder is non-null.
 */
package be.pellerel.moun.ui.screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.AppState
import be.pellerel.moun.data.AgendaTask
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Area
import be.pellerel.moun.data.AreasData
import be.pellerel.moun.data.Format
import be.pellerel.moun.data.InboxData
import be.pellerel.moun.data.Ok
import be.pellerel.moun.data.ReviewData
import be.pellerel.moun.data.TaskGroup
import be.pellerel.moun.data.TaskListData
import be.pellerel.moun.data.TaskSections
import be.pellerel.moun.ui.components.EmptyState
import be.pellerel.moun.ui.components.Field
import be.pellerel.moun.ui.components.FilterChip
import be.pellerel.moun.ui.components.GhostIconButton
import be.pellerel.moun.ui.components.SectionTitle
import be.pellerel.moun.ui.components.WaitingActions
import be.pellerel.moun.ui.theme.Moun
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Filtres de la liste des tâches ouvertes (valeur envoyée au serveur, libellé). */
private val taskFilters = listOf(
    "all" to "Tout", "late" to "En retard", "today" to "Aujourd'hui", "promise" to "Promesses",
    "waiting" to "Attendus", "chase" to "À relancer",
)

/**
 * La liste des tâches d'un onglet : [serverFilter] fixe la liste (open, ideas, done), [filter] le
 * filtre choisi dans les tâches ouvertes. Ouverte, elle se range par domaine puis par échéance ;
 * en recherche ou pour les idées et les tâches faites, elle est à plat. Recharge quand
 * [reloadToken] change.
 */
@Composable
fun TasksList(serverFilter: String, filter: MutableState<String>, reloadToken: Int) {
    // Row callbacks launch into this scope, so a PATCH keeps running across recompositions and is
    // cancelled only when TasksList leaves composition.
    val scope = rememberCoroutineScope()
    // Read during composition because the relance dialog's send button needs a Context to start
    // the share chooser later.
    val context = LocalContext.current
    // Replaced on every successful load and feeds the domain chips; while it is empty, the domain
    // chip row is not shown at all.
    val areas = remember { mutableStateOf(emptyList<Area>()) }
    // Domaine choisi : son id, ou "" pour tous.
    val area = remember { mutableStateOf("") }
    val query = remember { mutableStateOf("") }
    // tasks always gets the server's rows, while groups gets the grouped view only when not flat;
    // tasksListLoad sets both in the same pass.
    val tasks = remember { mutableStateOf(emptyList<AgendaTask>()) }
    val groups = remember { mutableStateOf(emptyList<TaskGroup>()) }
    // Refreshed only by non-flat loads, so during a search these keep their last values, but their
    // banners are hidden anyway.
    val inboxCount = remember { mutableStateOf(0) }
    val review = remember { mutableStateOf(ReviewData()) }
    val error = remember { mutableStateOf<String?>(null) }
    // moving, nudge and editing each mean "closed" when null; a non-null value opens the matching
    // menu, dialog or editor.
    val moving = remember { mutableStateOf<AgendaTask?>(null) }
    val nudge = remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf<AgendaTask?>(null) }
    // true shows the editor with no task, which creates a new one; closing it sets this back to
    // false.
    var creating by remember { mutableStateOf(false) }
    // Stays false until the first load returns, so the empty state does not flash while the first
    // request is in flight.
    var loaded by remember { mutableStateOf(false) }
    // For example, serverFilter "open" with an empty search gives grouped output, the same tab
    // with query "marc" gives flat, and "ideas" or "done" are always flat.
    val flat = serverFilter != "open" || query.value.isNotBlank()
    // The MutableState holders keep the same identity across recompositions, so in practice only
    // serverFilter and flat rebuild this action; the holders are passed rather than their current
    // values.
    val reload = remember(scope, area, serverFilter, query, flat, filter) {
        TasksLoadAction(scope, flat, areas, area, serverFilter, query, tasks, groups, inboxCount, filter, review, error)
    }
    // Any key change cancels the running effect and starts a new one, so each keystroke drops the
    // pending 300 ms delay and only the last pause in typing sends a request.
    LaunchedEffect(serverFilter, filter.value, area.value, query.value, reloadToken) {
        // Une recherche attend la fin de la frappe.
        if (query.value.isNotBlank()) delay(300)
        // loaded flips only after this call returns, whether the load succeeded or wrote an error.
        TasksListLoader(flat, areas, area, serverFilter, query, tasks, groups, inboxCount, filter, review, error)()
        loaded = true
    }

    @Composable
    fun TaskItem(task: AgendaTask) = key(task) {
        // The swipe callback receives the same holders as tasksListLoad, so a confirmed swipe can
        // update the task and reload the list.
        val swipe = rememberSwipeToDismissBoxState(
            confirmValueChange = TaskItemSwipeCallback(
                task, scope, flat, areas, area, serverFilter, query, tasks, groups, inboxCount, filter, review, error,
            ),
        )
        SwipeToDismissBox(swipe, backgroundContent = { with(TaskSwipeBackdrop(swipe, task)) { Content() } }) {
            SwipeContent(
                task, scope, areas, area, serverFilter, query, flat, tasks, groups, inboxCount, filter, review, error,
                moving, nudge, editing,
            )
        }
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
    ) {
        // The search field and the add button are always the first item, in every tab.
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Field(
                    query.value, { query.value = it }, "Chercher une tâche, une personne",
                    Modifier.weight(1f), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                )
                GhostIconButton(Icons.Outlined.Add, "Nouvelle tâche") { creating = true }
            }
        }
        if (serverFilter == "open") item {
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Selecting a chip writes filter.value, which is an effect key, so the list
                // reloads with that filter.
                taskFilters.forEach { (value, label) -> FilterChip(label, filter.value == value) { filter.value = value } }
            }
        }
        if (serverFilter == "open" && areas.value.isNotEmpty()) item {
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                FilterChip("Tous les domaines", area.value == "") { area.value = "" }
                // Ids are compared as strings because the selected domain is held as text, with an
                // empty string meaning all domains.
                areas.value.forEach { a -> FilterChip(a.name, area.value == "${a.id}") { area.value = "${a.id}" } }
            }
        }
        // Shown only in grouped mode, which matches tasksListLoad fetching the inbox count only
        // when not flat.
        if (!flat && inboxCount.value > 0) item {
            val n = inboxCount.value
            // For example, n = 1 gives "Une proposition à trier" and n = 3 gives "3 propositions à
            // trier".
            Banner(if (n == 1) "Une proposition à trier" else "$n propositions à trier") { AppState.showInbox.value = true }
        }
        if (!flat && review.value.count > 0) item {
            Banner(reviewLine(review.value.stalled.size, review.value.duplicates.size)) { AppState.showReview.value = true }
        }
        error.value?.let { item { Text(it, color = Moun.danger, modifier = Modifier.padding(vertical = 6.dp)) } }
        if (serverFilter == "ideas") item(content = ComposableSingletonsAgendaSheets.ideasHint)
        // Checked against tasks rather than groups, so a flat search with no hits also shows the
        // empty state.
        if (loaded && tasks.value.isEmpty()) item {
            EmptyState(
                Icons.Outlined.TaskAlt,
                if (query.value.isBlank()) "Rien ici" else "Rien ne correspond",
                if (serverFilter == "open") "Ce que tu promets ou attends dans tes réunions et tes notes arrive ici." else "",
            )
        }
        if (flat) {
            // Items are keyed by id so rows keep their state when the list reorders after a
            // reload.
            items(tasks.value, key = { it.id }, contentType = TaskItemsDefault) { TaskItem(it) }
        } else {
            for (group in groups.value) {
                // Le nom du domaine n'apparaît que si la liste en compte plusieurs.
                if (groups.value.size > 1) item(key = group.getKey()) {
                    Text(group.getName(), color = Moun.ink, fontSize = 16.sp, modifier = Modifier.padding(top = 14.dp, bottom = 2.dp))
                }
                for ((title, list) in group.sections.titled) {
                    // LazyColumn keys must be unique across the whole list, so the section key is
                    // prefixed with its group's key; two domains can each have a section with the
                    // same title.
                    item(key = "${group.getKey()}:$title") {
                        SectionTitle(title, Modifier.padding(top = 10.dp, bottom = 4.dp))
                    }
                    items(list, key = { it.id }, contentType = TaskItemsDefault) { TaskItem(it) }
                }
            }
        }
    }

    // The dialog shows the message text that the waiting actions hand over via nudgeDue; Envoyer
    // closes it first, then offers the text to any app that takes plain text.
    nudge.value?.let { message ->
        AlertDialog(
            onDismissRequest = { setTasksNudge(nudge, null) },
            title = { Text("Message de relance") },
            text = { Text(message) },
            confirmButton = {
                TextButton(onClick = {
                    setTasksNudge(nudge, null)
                    runCatching {
                        // NEW_TASK lets the start succeed even if the composition's Context is not
                        // an Activity; runCatching means a start that throws is ignored without an
                        // error.
                        context.startActivity(
                            Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message), null)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                }) { Text("Envoyer", color = Moun.accent) }
            },
            dismissButton = { TextButton(onClick = { setTasksNudge(nudge, null) }) { Text("Fermer", color = Moun.muted) } },
        )
    }
    // Saving either sheet calls the same reload action, so the list refreshes without changing
    // reloadToken.
    editing.value?.let { TaskEditorSheet(it, onClose = { setTasksEditing(editing, null) }, saved = reload) }
    if (creating) TaskEditorSheet(null, onClose = { creating = false }, saved = reload)
}

/** Bandeau cliquable au-dessus de la liste (propositions à trier, tâches à revoir). */
@Composable
private fun Banner(text: String, onClick: () -> Unit) {
    // The outer 4 dp padding sits outside the click area and the inner 6 dp inside it, so taps in
    // the gap between two banners hit neither.
    Text(
        text,
        color = Moun.accent, fontSize = 14.sp,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(onClick = onClick).padding(vertical = 6.dp),
    )
}

/**
 * Une ligne de tâche : case « fait » ([update]), titre et détails (un tap ouvre l'éditeur,
 * un appui long ou les trois points le menu) ; pour une attente, « Relancer » et « Reçu » (WaitingActions).
 */
@Composable
internal fun TaskLine(
    task: AgendaTask,
    update: () -> Unit,
    move: () -> Unit,
    reload: () -> Unit,
    nudgeDue: (String) -> Unit,
    editTask: () -> Unit,
) {
    // Holds the waiting actions' last error for this row only, and stays until the row leaves
    // composition.
    var failed by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxWidth().background(Moun.bg)) {
        Row(
            Modifier.fillMaxWidth().combinedClickable(onClick = editTask, onLongClick = move).padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Ideas get no checkbox, and the next column adds a 4 dp start padding instead. The
            // checkbox ignores the new checked value and calls update, which decides the change.
            if (!task.isIdea) Checkbox(
                checked = task.isDone, onCheckedChange = { update() },
                colors = CheckboxDefaults.colors(checkedColor = Moun.accent, uncheckedColor = Moun.muted, checkmarkColor = Moun.onGold),
            )
            Column(Modifier.weight(1f).padding(start = if (task.isIdea) 4.dp else 0.dp)) {
                Text(
                    task.title, color = if (task.isDone) Moun.muted else Moun.ink, fontSize = 15.sp,
                    textDecoration = if (task.isDone) TextDecoration.LineThrough else null,
                )
                // Null parts are dropped; a task with a due date and a person shows the due day
                // and time, then the person, joined by " · ".
                val details = listOfNotNull(
                    task.due?.let { Format.day(it) + " " + Format.time(it) },
                    task.personLabel,
                    task.areaName,
                    task.goalTitle?.let { "Objectif : $it" },
                    task.estimateMinutes?.let { "$it min" },
                )
                if (details.isNotEmpty()) Text(
                    details.joinToString(" · "), fontSize = 12.5.sp,
                    color = if (task.isLate) Moun.danger else Moun.muted,
                )
            }
            IconButton(onClick = move) { Icon(Icons.Outlined.MoreVert, "Plus d'actions", tint = Moun.muted) }
        }
        // Relancer and Reçu are shown only while a waiting task is still open; once it is received
        // or done, they are hidden.
        if (task.isWaiting && task.status == "open") Box(Modifier.padding(start = 36.dp)) {
            WaitingActions(task.id, onNudged = nudgeDue, onReceived = reload, onError = { failed = it })
        }
        failed?.let { Text(it, color = Moun.danger, fontSize = 12.5.sp, modifier = Modifier.padding(start = 48.dp, bottom = 6.dp)) }
        HorizontalDivider(color = Moun.line)
    }
}

/**
 * Charge la liste : les domaines, les tâches selon la liste, le filtre, la recherche et le domaine
 * choisis (rangées par domaine et par échéance), puis le nombre de propositions à trier et la revue.
 */
internal suspend fun tasksListLoad(
    flat: Boolean,
    areas: MutableState<List<Area>>,
    area: MutableState<String>,
    serverFilter: String,
    query: MutableState<String>,
    tasks: MutableState<List<AgendaTask>>,
    groups: MutableState<List<TaskGroup>>,
    inboxCount: MutableState<Int>,
    filter: MutableState<String>,
    review: MutableState<ReviewData>,
    error: MutableState<String?>,
) {
    // Requests run one after another, and the first failure skips the rest. State already written
    // keeps its new value, and the exception message goes to error.
    try {
        areas.value = Api.get<AreasData>("api/m/areas").areas
        // Le filtre choisi ne s'applique qu'aux tâches ouvertes.
        val params = mapOf(
            "filter" to if (serverFilter == "open" && filter.value != "all") filter.value else serverFilter,
            "q" to query.value.trim(),
            "areaId" to area.value,
        ).filterValues { it.isNotEmpty() }
        val data = Api.get<TaskListData>("api/m/tasks", params)
        tasks.value = data.tasks
        // If the server sends no groups, a single unnamed group is built locally, so the header
        // row in TasksList stays hidden because there is only one group.
        groups.value = if (flat) emptyList() else data.groups ?: listOf(TaskGroup(sections = TaskSections.of(data.tasks)))
        if (!flat) {
            inboxCount.value = Api.get<InboxData>("api/m/tasks/inbox").count
            review.value = Api.get<ReviewData>("api/m/tasks/review")
        }
        // Cleared only when every request succeeded.
        error.value = null
    } catch (e: Exception) {
        error.value = e.message
    }
}

/** PATCH d'une tâche puis rechargement de la liste (ligne remise en place) ; un échec s'affiche comme erreur. */
internal fun patchTask(
    scope: CoroutineScope,
    flat: Boolean,
    areas: MutableState<List<Area>>,
    area: MutableState<String>,
    serverFilter: String,
    query: MutableState<String>,
    tasks: MutableState<List<AgendaTask>>,
    groups: MutableState<List<TaskGroup>>,
    inboxCount: MutableState<Int>,
    filter: MutableState<String>,
    review: MutableState<ReviewData>,
    error: MutableState<String?>,
    task: AgendaTask,
    body: Map<String, Any?>,
) {
    // The list reloads whether or not the PATCH worked, so a row that was swiped or changed
    // returns to the server's state.
    scope.launch {
        val failure = runCatching {
            // A reply that does not decode as Ok counts as a failure too, and then tasksDidChange
            // is skipped.
            Api.json.decodeFromString(Ok.serializer(), Api.sendRaw("api/m/tasks/${task.id}", "PATCH", body))
            AppState.tasksDidChange()
        }.exceptionOrNull()
        tasksListLoad(flat, areas, area, serverFilter, query, tasks, groups, inboxCount, filter, review, error)
        // Posé après le rechargement, qui efface l'erreur précédente.
        failure?.let { error.value = it.message }
    }
}

internal fun setTasksMoving(moving: MutableState<AgendaTask?>, task: AgendaTask?) {
    moving.value = task
}

/**
 * A non-null task opens TaskEditorSheet in TasksList, and null closes it; setTasksNudge works the
 * same way for the relance dialog.
 */
internal fun setTasksEditing(editing: MutableState<AgendaTask?>, task: AgendaTask?) {
    editing.value = task
}

internal fun setTasksNudge(nudge: MutableState<String?>, message: String?) {
    nudge.value = message
}
