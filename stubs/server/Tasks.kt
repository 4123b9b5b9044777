// Stand-in server: tasks, the inbox of proposed tasks, the weekly review, merges and nudges.
//
// Paths the app's tree does not name, chosen here for the app-side code:
//   GET  api/m/tasks/inbox        → InboxData {count, items: [AgendaTask with status "proposed"]}
//        (accept: PATCH api/m/tasks/{id} {status:"open"[, kind, assignee, entityId, dueAt]};
//         dismiss: PATCH api/m/tasks/{id} {cancelled:true} or {status:"cancelled"})
//   POST api/m/tasks/{id}/nudge   → NudgeResult {ok, message}: the message to send to the person
//   DELETE api/m/tasks/{id}       → Ok (removes the task)
// GET api/m/tasks?filter=… takes open (default: open tasks and ideas), todo, promise, waiting, ideas, done, archived,
// late, today, chase, inbox, all; plus q (words of the title or person) and areaId.
package stubs.server

import java.time.*
import kotlinx.serialization.json.*

fun Task.isOpen() = status == "open" && archivedAt == null
fun Task.isLate(store: Store) = status != "done" && dueAt?.let { store.dayOf(it).isBefore(store.today()) } == true
fun Task.toChase(store: Store) = kind == "waiting" && status == "open" &&
    (followUpAt ?: dueAt ?: createdAt.plus(Duration.ofDays(7))) <= store.now()

fun taskJson(u: User, store: Store, t: Task): JsonObject = obj(
    "id" to t.id, "title" to t.title, "kind" to t.kind, "dueAt" to t.dueAt, "status" to t.status,
    "doneAt" to t.doneAt, "archivedAt" to t.archivedAt, "entityName" to t.entityName, "sourceEntryId" to t.sourceEntryId,
    "recordingId" to t.recordingId, "goalId" to t.goalId, "goalTitle" to u.goals.firstOrNull { it.id == t.goalId }?.title,
    "areaId" to t.areaId, "areaName" to u.areas.firstOrNull { it.id == t.areaId }?.name, "assignee" to t.assignee,
    "entityId" to t.entityId, "origin" to t.origin?.let { o ->
        obj("recordingId" to o.recordingId, "recordingTitle" to o.recordingTitle, "recordedAt" to o.recordedAt,
            "segmentOrd" to o.segmentOrd, "quote" to o.quote, "startS" to o.startS, "dismissed" to o.dismissed, "nudgedAt" to o.nudgedAt)
    },
    "proposedAt" to t.proposedAt, "late" to t.isLate(store),
    "suggestion" to t.suggestion?.let { (kind, assignee, due) -> obj("kind" to kind, "assignee" to assignee, "dueAt" to due) },
    "pinned" to t.pinned, "estimateMinutes" to t.estimateMinutes, "postponeCount" to t.postponeCount,
    "followUpAt" to t.followUpAt, "chase" to t.toChase(store), "createdAt" to t.createdAt,
)

/** Sets who a task concerns: "me" (or nothing) clears the person, a name links a contact. */
fun setPerson(u: User, store: Store, t: Task, assignee: String?, entityId: Int? = null) {
    t.assignee = assignee?.trim()?.takeIf { it.isNotEmpty() }
    val name = t.assignee?.takeIf { it != "me" }
    val contact = entityId?.let { id -> u.contacts.firstOrNull { it.id == id } } ?: name?.let { contactOf(u, store, it) }
    t.entityId = contact?.id
    t.entityName = contact?.name ?: if (t.assignee == "me") t.entityName else null
}

fun contactOf(u: User, store: Store, name: String): Contact =
    u.contacts.firstOrNull { plain(it.name) == plain(name) } ?: Contact(store.nextId(), name).also { u.contacts += it }

fun addTask(u: User, store: Store, title: String): Task = Task(store.nextId(), title.trim(), store.now()).also { u.tasks += it }

/**
 * What a sentence asks for: a pending event when it names a meeting and a date, else a proposed
 * task (kind, person and date read from it) when it reads as an action; null otherwise.
 */
fun propose(u: User, store: Store, sentence: String, sourceEntryId: Int?, recording: Recording? = null, segment: Segment? = null): Any? {
    val date = dateIn(sentence, store)
    if (date != null && isEventLike(sentence, store)) return Event(store.nextId(), capitalized(sentence), date.first).also {
        it.status = "pending"; it.dateExpression = date.second; it.sourceEntryId = sourceEntryId
        it.recordingId = recording?.id; it.entityName = personIn(sentence); u.events += it
    }
    if (!isAction(sentence)) return null
    val t = addTask(u, store, taskTitle(sentence))
    val kind = kindOf(sentence)
    val person = personIn(sentence)
    t.kind = kind
    t.status = "proposed"
    t.proposedAt = store.now()
    t.dueAt = date?.first
    t.sourceEntryId = sourceEntryId
    setPerson(u, store, t, if (kind == "todo") "me" else person)
    if (kind == "todo" && person != null) contactOf(u, store, person).let { t.entityId = it.id; t.entityName = it.name }
    t.suggestion = Triple(kind, t.assignee, t.dueAt)
    recording?.let { r ->
        t.recordingId = r.id
        t.origin = Origin(r.id, r.title, r.recordedAt, segment?.ord, segment?.text ?: sentence, segment?.startS)
    }
    return t
}

fun groupsJson(u: User, store: Store, tasks: List<Task>) =
    (u.areas.map { it.id as Int? } + listOf(null)).mapNotNull { areaId ->
        val mine = tasks.filter { it.areaId == areaId }
        if (mine.isEmpty()) return@mapNotNull null
        val today = store.today()
        fun section(test: (java.time.LocalDate) -> Boolean) = mine.filter { t -> t.dueAt?.let { test(store.dayOf(it)) } == true }.map { taskJson(u, store, it) }
        obj("areaId" to areaId, "areaName" to u.areas.firstOrNull { it.id == areaId }?.name, "sections" to obj(
            "late" to section { it.isBefore(today) }, "today" to section { it == today },
            "week" to section { it.isAfter(today) && it.isBefore(today.plusDays(7)) },
            "later" to section { !it.isBefore(today.plusDays(7)) },
            "undated" to mine.filter { it.dueAt == null }.map { taskJson(u, store, it) },
        ))
    }

fun listTasks(u: User, store: Store, filter: String?, q: String?, areaId: Int?): List<Task> {
    val words = keywords(q.orEmpty())
    return u.tasks.filter { t ->
        when (filter ?: "open") {
            "todo", "promise", "waiting" -> t.isOpen() && t.kind == filter
            "ideas", "idea" -> t.status == "idea" && t.archivedAt == null
            "done" -> t.status == "done"
            "archived" -> t.archivedAt != null && t.status != "cancelled"
            "late" -> t.isOpen() && t.isLate(store)
            "today" -> t.isOpen() && t.dueAt?.let { store.dayOf(it) == store.today() } == true
            "chase" -> t.archivedAt == null && t.toChase(store)
            "inbox", "proposed" -> t.status == "proposed"
            "all" -> t.status != "cancelled" && t.status != "proposed"
            else -> (t.status == "open" || t.status == "idea") && t.archivedAt == null
        } && (areaId == null || t.areaId == areaId) &&
            (words.isEmpty() || score("${t.title} ${t.entityName.orEmpty()} ${t.assignee.orEmpty()}", words) == words.size)
    }.sortedWith(compareBy<Task> { it.dueAt == null }.thenBy { it.dueAt }.thenBy { it.createdAt })
}

/** Open tasks that stopped moving: postponed three times, late for a week, or untouched for three weeks. */
fun stalled(u: User, store: Store): List<Pair<Task, String>> = u.tasks.filter { it.isOpen() }.mapNotNull { t ->
    if (t.keptAt?.let { Duration.between(it, store.now()).toDays() < 30 } == true) return@mapNotNull null
    val lateDays = t.dueAt?.let { Duration.between(it, store.now()).toDays() } ?: 0
    val idleDays = Duration.between(t.touchedAt, store.now()).toDays()
    when {
        t.postponeCount >= 3 -> t to "Reportée ${t.postponeCount} fois"
        lateDays >= 7 -> t to "En retard depuis $lateDays jours"
        idleDays >= 21 -> t to "Sans mouvement depuis $idleDays jours"
        else -> null
    }
}

/** Pairs of open tasks whose titles share most of their words, unless kept apart. */
fun duplicates(u: User): List<Pair<Task, Task>> {
    val open = u.tasks.filter { (it.status == "open" || it.status == "idea") && it.archivedAt == null }
    return open.flatMapIndexed { i, a -> open.drop(i + 1).filter { b -> setOf(a.id, b.id) !in u.apart && similar(a.title, b.title) }.map { a to it } }
}

private fun side(t: Task) = obj("id" to t.id, "title" to t.title, "kind" to t.kind, "dueAt" to t.dueAt, "entityName" to t.entityName, "createdAt" to t.createdAt)

/** Steps read from a title: its parts joined by "et", "puis" or commas, each led by the first verb. */
fun splitSteps(title: String): List<String> {
    val parts = title.split(Regex(",| et | puis ")).map { it.trim() }.filter { it.isNotEmpty() }
    if (parts.size < 2) return listOf("Préparer : $title", "Faire : $title")
    val verb = parts.first().substringBefore(' ')
    return parts.mapIndexed { i, p -> if (i == 0 || isAction(p)) capitalized(p) else "$verb $p" }
}

fun applyTaskChanges(call: Call, u: User, t: Task) = with(call) {
    val now = store.now()
    str("title")?.takeIf { it.isNotBlank() }?.let { t.title = it.trim() }
    str("kind")?.let { t.kind = it }
    if (has("dueAt")) {
        val due = time("dueAt")
        if (t.dueAt != null && due != null && due > t.dueAt) t.postponeCount++
        t.dueAt = due
    }
    if (has("assignee") || has("entityId")) setPerson(u, store, t, if (has("assignee")) str("assignee") else t.assignee, int("entityId"))
    if (has("goalId")) t.goalId = int("goalId")?.also { u.goal(it) }
    if (has("areaId")) t.areaId = int("areaId")?.also { u.area(it) }
    if (has("estimateMinutes")) t.estimateMinutes = int("estimateMinutes")
    bool("pinned")?.let { t.pinned = it }
    if (has("followUpAt")) t.followUpAt = time("followUpAt")
    bool("chase")?.let { t.followUpAt = if (it) now else now.plus(Duration.ofDays(3)) }
    str("status")?.let { t.status = it; if (it == "done") t.doneAt = now }
    bool("done")?.let { t.status = if (it) "done" else "open"; t.doneAt = if (it) now else null }
    bool("received")?.takeIf { it }?.let { t.status = "done"; t.doneAt = now }
    bool("archived")?.let { t.archivedAt = if (it) now else null }
    bool("idea")?.let { t.status = if (it) "idea" else "open" }
    if (bool("cancelled") == true || bool("dismissed") == true || t.status == "cancelled") {
        t.status = "cancelled"
        t.origin?.dismissed = true
    }
    if (t.status == "open") t.proposedAt = null
    t.touchedAt = now
}

fun Router.taskRoutes() {
    get("api/m/tasks") {
        val tasks = listTasks(user, store, query["filter"], query["q"], query["areaId"]?.toIntOrNull())
        obj("tasks" to tasks.map { taskJson(user, store, it) }, "groups" to groupsJson(user, store, tasks))
    }
    post("api/m/tasks") {
        val title = str("title")?.trim().orEmpty().ifEmpty { throw HttpError(400, "Le titre est vide.") }
        val t = addTask(user, store, title)
        t.kind = str("kind") ?: "todo"
        applyTaskChanges(this, user, t)
        obj("id" to t.id)
    }
    patch("api/m/tasks/{id}") { applyTaskChanges(this, user, user.task(id())); ok() }
    delete("api/m/tasks/{id}") { user.tasks.remove(user.task(id())); ok() }
    get("api/m/tasks/inbox") {
        val items = user.tasks.filter { it.status == "proposed" }.sortedByDescending { it.proposedAt }
        obj("count" to items.size, "items" to items.map { taskJson(user, store, it) })
    }
    post("api/m/tasks/{id}/nudge") {
        val t = user.task(id())
        val who = t.entityName ?: t.assignee?.takeIf { it != "me" }
        val origin = t.origin ?: Origin().also { t.origin = it }
        origin.nudgedAt = store.now()
        t.followUpAt = store.now().plus(Duration.ofDays(3))
        t.touchedAt = store.now()
        val due = t.dueAt?.let { " C'était prévu pour ${store.label(it)}." }.orEmpty()
        obj("ok" to true, "message" to "Bonjour${who?.let { " $it" }.orEmpty()}, je reviens vers toi au sujet de « ${t.title} » : où en es-tu ?$due")
    }
    post("api/m/tasks/{id}/goal") {
        val t = user.task(id())
        val g = Goal(store.nextId(), t.title).also { it.dueAt = t.dueAt; it.areaId = t.areaId; it.entityName = t.entityName }
        user.goals += g
        t.goalId = g.id
        t.touchedAt = store.now()
        obj("goal" to goalJson(user, store, g))
    }
    get("api/m/tasks/review") {
        obj(
            "stalled" to stalled(user, store).map { (t, reason) ->
                obj("id" to t.id, "title" to t.title, "kind" to t.kind, "dueAt" to t.dueAt, "entityName" to t.entityName,
                    "postponeCount" to t.postponeCount, "reason" to reason)
            },
            "duplicates" to duplicates(user).map { (a, b) -> obj("a" to side(a), "b" to side(b)) },
        )
    }
    post("api/m/tasks/{id}/review") {
        val t = user.task(id())
        val now = store.now()
        when (str("action")) {
            "today" -> { t.dueAt = store.at(store.today(), 18); t.postponeCount = 0; t.keptAt = now }
            "keep" -> t.keptAt = now
            "drop" -> t.status = "cancelled"
            "delegate" -> {
                t.kind = "waiting"; t.keptAt = now; t.followUpAt = now.plus(Duration.ofDays(7))
                setPerson(user, store, t, str("person") ?: throw HttpError(400, "Personne manquante."))
            }
            "chase-later" -> { t.followUpAt = now.plus(Duration.ofDays(3)); t.keptAt = now }
            "split" -> {
                val steps = strings("steps")
                if (steps.isEmpty()) return@post obj("steps" to splitSteps(t.title))
                steps.forEach { s ->
                    addTask(user, store, s).also { n -> n.kind = t.kind; n.areaId = t.areaId; n.goalId = t.goalId; n.dueAt = t.dueAt }
                }
                t.status = "cancelled"
            }
            else -> throw HttpError(400, "Action inconnue.")
        }
        t.touchedAt = now
        ok()
    }
    post("api/m/tasks/merge") {
        if (bool("apart") == true) {
            user.apart += setOf(int("a") ?: 0, int("b") ?: 0)
            return@post ok()
        }
        val keep = user.task(int("keep") ?: 0)
        val drop = user.task(int("drop") ?: 0)
        keep.dueAt = keep.dueAt ?: drop.dueAt
        keep.areaId = keep.areaId ?: drop.areaId
        keep.goalId = keep.goalId ?: drop.goalId
        if (keep.entityName == null) { keep.entityName = drop.entityName; keep.entityId = drop.entityId }
        keep.touchedAt = store.now()
        drop.status = "cancelled"
        ok()
    }
}

fun Instant.plusDays(days: Long): Instant = plus(Duration.ofDays(days))
