// Stand-in server: the agenda (events and dated tasks between two instants) and the events themselves.
//
// Besides the tree's POST api/m/events and PATCH api/m/events/{id} (title, startsAt, endsAt,
// allDay, location, notes, status), an event is cancelled by PATCH {status:"cancelled"} or
// {cancelled:true}, or removed by DELETE api/m/events/{id}; a pending event is confirmed by PATCH
// {status:"confirmed"}.
package stubs.server

import java.time.*

fun eventEnd(e: Event): Instant = e.endsAt ?: e.startsAt.plus(Duration.ofSeconds(if (e.allDay) 86_400 else 3_600))

fun eventJson(u: User, e: Event) = obj(
    "id" to e.id, "title" to e.title, "startsAt" to e.startsAt, "endsAt" to e.endsAt, "allDay" to e.allDay,
    "location" to e.location, "notes" to e.notes, "status" to e.status, "origin" to e.origin,
    "dateExpression" to e.dateExpression, "entityName" to e.entityName, "sourceEntryId" to e.sourceEntryId,
    "recordingId" to e.recordingId, "prep" to prepOf(u, e),
    "recordings" to u.recordings.filter { it.eventId == e.id || it.id == e.recordingId }
        .map { obj("id" to it.id, "title" to it.title, "status" to it.status, "durationS" to it.durationS) },
)

fun linkedEvent(u: User, e: Event) = obj(
    "id" to e.id, "title" to e.title, "startsAt" to e.startsAt, "endsAt" to e.endsAt,
    "contactName" to e.entityName, "location" to e.location, "prep" to prepOf(u, e),
)

/** What to prepare: the last three notes that share a word with the event's title. */
fun prepOf(u: User, e: Event): String? =
    u.notes.filter { n -> keywords(e.title).let { it.isNotEmpty() && score(n.text, it) > 0 } }.takeLast(3)
        .joinToString("\n") { "• ${it.text}" }.ifEmpty { null }

private fun applyEventChanges(call: Call, e: Event) = with(call) {
    str("title")?.takeIf { it.isNotBlank() }?.let { e.title = it.trim() }
    time("startsAt")?.let { e.startsAt = it }
    if (has("endsAt")) e.endsAt = time("endsAt")
    bool("allDay")?.let { e.allDay = it }
    if (has("location")) e.location = str("location")?.takeIf { it.isNotBlank() }
    if (has("notes")) e.notes = str("notes")?.takeIf { it.isNotBlank() }
    str("status")?.let { e.status = it }
    if (bool("cancelled") == true) e.status = "cancelled"
}

fun Router.agendaRoutes() {
    get("api/m/agenda") {
        val from = store.parseTime(query["from"]) ?: store.startOfDay(store.today())
        val to = store.parseTime(query["to"]) ?: from.plus(Duration.ofDays(30))
        obj(
            "events" to user.events.filter { it.status != "cancelled" && it.startsAt < to && eventEnd(it) > from }
                .sortedBy { it.startsAt }.map { eventJson(user, it) },
            "tasks" to user.tasks.filter { t ->
                t.status in setOf("open", "done", "idea") && t.archivedAt == null && t.dueAt?.let { it >= from && it < to } == true
            }.sortedBy { it.dueAt }.map { taskJson(user, store, it) },
        )
    }
    post("api/m/events") {
        val title = str("title")?.trim().orEmpty().ifEmpty { throw HttpError(400, "Le titre est vide.") }
        val e = Event(store.nextId(), title, time("startsAt") ?: throw HttpError(400, "Date de début manquante."))
        applyEventChanges(this, e)
        user.events += e
        obj("id" to e.id)
    }
    patch("api/m/events/{id}") { applyEventChanges(this, user.event(id())); ok() }
    delete("api/m/events/{id}") { user.events.remove(user.event(id())); ok() }
}
