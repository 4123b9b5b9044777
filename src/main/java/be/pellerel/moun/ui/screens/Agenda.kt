package be.pellerel.moun.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.AppState
import be.pellerel.moun.ui.components.GhostButton
import be.pellerel.moun.data.AgendaEvent
import be.pellerel.moun.data.AgendaTask
import be.pellerel.moun.data.Format
import be.pellerel.moun.data.zone
import be.pellerel.moun.ui.components.Segmented
import be.pellerel.moun.ui.theme.Moun
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * L'agenda : le calendrier (planning, jour, 3 jours, mois), les tâches, les objectifs et les
 * rappels. AppState.openTasks y ouvre les tâches filtrées, AppState.openEvent le détail d'un
 * rendez-vous ; AppState.tasksChanged recharge chaque vue.
 */
@Composable
fun AgendaScreen() {
    val scope = rememberCoroutineScope()
    val store = remember { AgendaStore() }
    val changed by AppState.tasksChanged.collectAsState()
    val tasksFilter by AppState.tasksFilter.collectAsState()
    val eventToOpen by AppState.eventToOpen.collectAsState()
    val events by store.events.collectAsState()
    var view by rememberSaveable { mutableStateOf("calendar") }
    var list by rememberSaveable { mutableStateOf("open") }
    val filter = rememberSaveable { mutableStateOf("all") }
    var opened by remember { mutableStateOf<AgendaEvent?>(null) }
    var editing by remember { mutableStateOf<AgendaEvent?>(null) }
    var creatingOn by remember { mutableStateOf<LocalDate?>(null) }

    // Le filtre demandé par openTasks s'applique une fois, à l'arrivée.
    LaunchedEffect(tasksFilter) {
        val f = tasksFilter ?: return@LaunchedEffect
        view = "tasks"
        if (f == "ideas" || f == "done") { list = f; filter.value = "all" } else { list = "open"; filter.value = f.takeIf { it != "open" } ?: "all" }
        AppState.tasksFilter.value = null
    }
    // Le rendez-vous demandé s'ouvre dès que le calendrier le tient.
    LaunchedEffect(eventToOpen, events) {
        val id = eventToOpen ?: return@LaunchedEffect
        view = "calendar"
        events.firstOrNull { it.id == id }?.let { opened = it; AppState.eventToOpen.value = null }
    }
    LaunchedEffect(changed) { ReloadAgenda(store)() }

    Column(Modifier.fillMaxSize()) {
        Text("Agenda", style = Moun.title, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
        Segmented(
            listOf("calendar" to "Calendrier", "tasks" to "Tâches", "goals" to "Objectifs", "reminders" to "Rappels"),
            view, { view = it }, Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
        )
        when (view) {
            "calendar" -> Calendar(store, scope, onEvent = { opened = it }, onNew = { creatingOn = it })
            "tasks" -> {
                Segmented(
                    listOf("open" to "À faire", "ideas" to "Idées", "done" to "Faites"),
                    list, { list = it }, Modifier.padding(horizontal = 16.dp, vertical = 8.dp).fillMaxWidth(),
                )
                key(list) { TasksList(list, filter, changed) }
            }
            "goals" -> {
                // « + » : un nouvel objectif, comme l'annonce la liste vide.
                var creatingGoal by remember { mutableStateOf(false) }
                GhostButton("+ Nouvel objectif", { creatingGoal = true }, Modifier.padding(horizontal = 16.dp))
                GoalsList(changed)
                if (creatingGoal) GoalEditorSheet(null, onClose = { creatingGoal = false }, saved = { AppState.tasksDidChange() })
            }
            else -> RemindersPane(changed)
        }
    }

    opened?.let { e ->
        EventDetailSheet(
            e, onClose = { opened = null }, onEdit = { opened = null; editing = e },
            changed = { scope.launch { ReloadAgenda(store)() } },
        )
    }
    if (editing != null || creatingOn != null) {
        EventEditorSheet(
            editing, creatingOn ?: LocalDate.now(),
            onClose = { editing = null; creatingOn = null },
            saved = { scope.launch { ReloadAgenda(store)() } },
        )
    }
}

/** Le calendrier : choix de la vue, période affichée (précédente, suivante, aujourd'hui) et la vue. */
@Composable
private fun Calendar(store: AgendaStore, scope: CoroutineScope, onEvent: (AgendaEvent) -> Unit, onNew: (LocalDate) -> Unit) {
    var mode by rememberSaveable { mutableStateOf(AgendaMode.Planning) }
    var anchor by rememberSaveable { mutableStateOf(LocalDate.now()) }
    val events = store.events.collectAsState()
    val tasks = store.tasks.collectAsState()
    val error by store.error.collectAsState()
    val monthStart = anchor.withDayOfMonth(1).let { it.minusDays(it.dayOfWeek.value - 1L) }
    val days = when (mode) {
        AgendaMode.Planning -> (0L until 14L).map { anchor.plusDays(it) }
        AgendaMode.Day -> listOf(anchor)
        AgendaMode.ThreeDays -> (0L until 3L).map { anchor.plusDays(it) }
        AgendaMode.Month -> (0L until 42L).map { monthStart.plusDays(it) }
    }
    LaunchedEffect(days.first(), days.last()) { store.ensure(days.first(), days.last().plusDays(1)) }
    fun step(sign: Long) {
        anchor = when (mode) {
            AgendaMode.Month -> anchor.plusMonths(sign).withDayOfMonth(1)
            else -> anchor.plusDays(sign * days.size)
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            AgendaMode.entries.forEach { m ->
                IconButton(onClick = { mode = m }) { Icon(m.icon, m.label, tint = if (m == mode) Moun.accent else Moun.muted) }
            }
            Box(Modifier.weight(1f))
            IconButton(onClick = { onNew(if (mode == AgendaMode.Month) LocalDate.now() else anchor) }) {
                Icon(Icons.Outlined.Add, "Nouvel événement", tint = Moun.accent)
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { step(-1) }) { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, "Précédent", tint = Moun.ink) }
            Text(
                if (mode == AgendaMode.Day) Format.longDay(anchor) else Format.monthTitle(anchor),
                color = Moun.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { anchor = LocalDate.now() }) { Text("Aujourd'hui", color = Moun.accent, fontSize = 13.sp) }
            IconButton(onClick = { step(1) }) { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, "Suivant", tint = Moun.ink) }
        }
        error?.let { Text(it, color = Moun.danger, modifier = Modifier.padding(horizontal = 20.dp)) }
        when (mode) {
            AgendaMode.Planning -> {
                val content = remember(days, store, onEvent, scope) { PlanningItemContent(days, store, events, tasks, onEvent, scope) }
                LazyColumn(Modifier.fillMaxSize()) { items(days.size) { content(this, it) } }
            }
            AgendaMode.Month -> MonthGrid(anchor, days, store, events.value, tasks.value) { mode = AgendaMode.Day; anchor = it }
            else -> DayGrid(days, store, scope, events.value, tasks.value, onEvent)
        }
    }
}

private val hourHeight = 48.dp

/** Jour ou 3 jours : les journées entières et les tâches en tête, puis la grille des heures. */
@Composable
private fun DayGrid(
    days: List<LocalDate>, store: AgendaStore, scope: CoroutineScope,
    events: List<AgendaEvent>, tasks: List<AgendaTask>, onEvent: (AgendaEvent) -> Unit,
) {
    val density = LocalDensity.current
    val scroll = rememberScrollState(with(density) { (hourHeight * 8).roundToPx() })
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 44.dp, end = 8.dp)) {
            days.forEach { day ->
                Column(Modifier.weight(1f).padding(horizontal = 2.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (days.size > 1) DayBadge(day, Modifier.fillMaxWidth())
                    store.eventsOn(day, events).filter { it.allDay }.forEach { EventChip(it) { onEvent(it) } }
                    store.tasksOn(day, tasks).forEach { task ->
                        TaskChip(task) { scope.launch { DayGridSetDone(store, task)() } }
                    }
                }
            }
        }
        HorizontalDivider(color = Moun.line, modifier = Modifier.padding(top = 4.dp))
        Row(Modifier.fillMaxWidth().verticalScroll(scroll).padding(end = 8.dp)) {
            Column(Modifier.width(44.dp)) {
                (0 until 24).forEach { h ->
                    Text("%02d:00".format(h), color = Moun.muted, fontSize = 11.sp, modifier = Modifier.height(hourHeight).padding(start = 6.dp))
                }
            }
            days.forEach { day ->
                BoxWithConstraints(Modifier.weight(1f).height(hourHeight * 24)) {
                    (0 until 24).forEach { h ->
                        HorizontalDivider(color = Moun.line, modifier = Modifier.offset(y = hourHeight * h))
                    }
                    val dayStart = day.atStartOfDay(zone).toInstant()
                    val dayEnd = day.plusDays(1).atStartOfDay(zone).toInstant()
                    place(store.eventsOn(day, events).filter { !it.allDay }).forEach { p ->
                        val from = maxOf(p.event.start, dayStart)
                        val to = minOf(p.event.end, dayEnd)
                        val top = hourHeight * (Duration.between(dayStart, from).toMinutes() / 60f)
                        val height = hourHeight * (Duration.between(from, to).toMinutes().coerceAtLeast(20) / 60f)
                        val width = maxWidth / p.columns
                        Box(
                            Modifier.offset(x = width * p.column, y = top).width(width).height(height).padding(1.dp)
                                .clip(RoundedCornerShape(6.dp)).background(eventColor(p.event).copy(alpha = 0.25f))
                                .clickable { onEvent(p.event) }.padding(4.dp),
                        ) {
                            Text(p.event.title, color = Moun.ink, fontSize = 12.sp, maxLines = 2)
                        }
                    }
                }
            }
        }
    }
}

/** Le mois : six semaines de lundi à dimanche ; un tap sur un jour l'ouvre en vue Jour. */
@Composable
private fun MonthGrid(
    anchor: LocalDate, days: List<LocalDate>, store: AgendaStore,
    events: List<AgendaEvent>, tasks: List<AgendaTask>, onDay: (LocalDate) -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
        Row(Modifier.fillMaxWidth()) {
            days.take(7).forEach {
                Text(Format.weekdayShort(it), color = Moun.muted, fontSize = 11.sp, modifier = Modifier.weight(1f).padding(4.dp))
            }
        }
        days.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth()) {
                week.forEach { day ->
                    val dayEvents = store.eventsOn(day, events)
                    val dayTasks = store.tasksOn(day, tasks)
                    Column(
                        Modifier.weight(1f).height(68.dp).padding(1.dp).clip(RoundedCornerShape(6.dp))
                            .background(if (day == LocalDate.now()) Moun.accent.copy(alpha = 0.12f) else Moun.surface)
                            .clickable { onDay(day) }.padding(3.dp),
                    ) {
                        Text(
                            "${day.dayOfMonth}", fontSize = 12.sp,
                            color = if (day.month == anchor.month) Moun.ink else Moun.taupe,
                        )
                        dayEvents.take(2).forEach { Text(it.title, color = eventColor(it), fontSize = 10.sp, maxLines = 1) }
                        val more = (dayEvents.size - 2).coerceAtLeast(0) + dayTasks.size
                        if (more > 0) Text("+$more", color = Moun.muted, fontSize = 10.sp)
                    }
                }
            }
        }
    }
}

/** Pastille d'un jour : initiales du jour de la semaine et numéro, aujourd'hui en accent. */
@Composable
internal fun DayBadge(date: LocalDate, modifier: Modifier) {
    val today = date == LocalDate.now()
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(Format.weekdayShort(date), color = if (today) Moun.accent else Moun.muted, fontSize = 11.sp)
        Box(
            Modifier.size(32.dp).clip(CircleShape).background(if (today) Moun.accent else Moun.surface),
            contentAlignment = Alignment.Center,
        ) {
            Text("${date.dayOfMonth}", color = if (today) Moun.onGold else Moun.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

private fun eventColor(event: AgendaEvent) = when {
    event.isPending -> Moun.warn
    event.isGoogle -> Moun.google
    else -> Moun.accent
}

/** Un événement dans une liste de jour : heure, titre, lieu ; un tap l'ouvre. */
@Composable
internal fun EventChip(event: AgendaEvent, action: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Moun.surface).clickable(onClick = action).padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(Modifier.width(3.dp).height(34.dp).clip(CircleShape).background(eventColor(event)))
        Column {
            Text(event.title, color = Moun.ink, fontSize = 14.sp, maxLines = 2)
            val details = listOfNotNull(Format.range(event), event.location, if (event.isPending) "À confirmer" else null)
            Text(details.joinToString(" · "), color = Moun.muted, fontSize = 12.sp, maxLines = 1)
        }
    }
}

/** Une tâche du jour, cochable. */
@Composable
internal fun TaskChip(task: AgendaTask, toggle: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked = task.isDone, onCheckedChange = toggle, modifier = Modifier.size(32.dp),
            colors = CheckboxDefaults.colors(checkedColor = Moun.accent, uncheckedColor = Moun.muted, checkmarkColor = Moun.onGold),
        )
        Text(
            task.title, fontSize = 14.sp, maxLines = 2,
            color = if (task.isDone) Moun.muted else if (task.isLate) Moun.danger else Moun.ink,
            textDecoration = if (task.isDone) TextDecoration.LineThrough else null,
        )
    }
}

/**
 * Colonnes des événements d'un jour : les événements qui se chevauchent (de proche en proche)
 * forment un groupe, chacun prend la première colonne libre et le groupe partage la largeur.
 */
internal fun place(events: List<AgendaEvent>): List<Placed> {
    val placed = mutableListOf<Placed>()
    val group = mutableListOf<Pair<AgendaEvent, Int>>()
    val columnEnds = mutableListOf<Instant>()
    fun close() {
        group.forEach { (e, column) -> placed += Placed(e, column, columnEnds.size) }
        group.clear()
        columnEnds.clear()
    }
    for (e in events.sortedWith(compareBy({ it.start }, { it.end }))) {
        // Le groupe se ferme quand l'événement commence après la fin de toutes ses colonnes.
        if (columnEnds.isNotEmpty() && columnEnds.all { !it.isAfter(e.start) }) close()
        val free = columnEnds.indexOfFirst { !it.isAfter(e.start) }
        val column = if (free >= 0) free else columnEnds.size.also { columnEnds += e.end }
        columnEnds[column] = e.end
        group += e to column
    }
    close()
    return placed
}
