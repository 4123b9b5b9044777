// Stand-in server: reminders (one-offs and series stored occurrence by occurrence) and the alarms derived from tasks and events.
//
// POST api/m/reminders {text, at (local date-time), repeat ""|daily|weekdays|weekly|monthly|yearly,
// weekdays "1,3" (1 = Monday, or a list), repeatUntil (date or "")} → Created. GET lists the next
// occurrence of each series and every future one-off (kind "custom"), then the task and event
// alarms of the coming week: {reminders: [{id, kind, text, body, at "HH:mm:ss", fireAt, occurrence,
// repeatLabel, seriesId, repeat}]}. DELETE api/m/reminders/{id} removes the series, ?series=0 the one occurrence.
package stubs.server

import java.time.*
import java.time.format.*

private val repeatLabels = mapOf("daily" to "Tous les jours", "weekdays" to "En semaine", "weekly" to "Chaque semaine", "monthly" to "Chaque mois", "yearly" to "Chaque année")

/** The occurrences of a reminder from its first one up to [until] (or a horizon), at most 60. */
fun occurrences(first: LocalDateTime, repeat: String, weekdays: Set<Int>, until: LocalDate?): List<LocalDateTime> {
    if (repeat !in repeatLabels) return listOf(first)
    val end = until ?: first.toLocalDate().plusMonths(if (repeat == "monthly" || repeat == "yearly") 24 else 2)
    val days = when (repeat) {
        "weekdays" -> (1..5).toSet()
        "weekly" -> weekdays.ifEmpty { setOf(first.dayOfWeek.value) }
        else -> emptySet()
    }
    return generateSequence(first) { d ->
        when (repeat) { "monthly" -> d.plusMonths(1); "yearly" -> d.plusYears(1); else -> d.plusDays(1) }
    }.takeWhile { !it.toLocalDate().isAfter(end) }
        .filter { days.isEmpty() || it.dayOfWeek.value in days }.take(60).toList()
}

private fun reminderJson(store: Store, id: Int, kind: String, text: String, fireAt: Instant, repeat: String? = null, seriesId: Int? = null) = obj(
    "id" to id, "kind" to kind, "text" to text, "body" to text,
    "at" to fireAt.atZone(store.zone).toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss")),
    "fireAt" to fireAt, "occurrence" to store.label(fireAt), "repeatLabel" to repeatLabels[repeat], "seriesId" to seriesId, "repeat" to repeat,
)

fun Router.reminderRoutes() {
    get("api/m/reminders") {
        val u = user
        u.remindersSynced = true
        val now = store.now()
        val week = now.plus(Duration.ofDays(7))
        fun instant(at: LocalDateTime) = at.atZone(store.zone).toInstant()
        val custom = u.reminders.filter { instant(it.at) >= now }.sortedBy { it.at }
            .distinctBy { it.seriesId ?: -it.id }
            .map { reminderJson(store, it.id, "custom", it.text, instant(it.at), it.repeat.ifEmpty { null }, it.seriesId) }
        val tasks = u.tasks.filter { it.isOpen() && it.dueAt?.let { d -> d >= now && d < week } == true }
            .map { reminderJson(store, -it.id, "task", it.title, it.dueAt!!) }
        val events = u.events.filter { it.status == "confirmed" && !it.allDay && it.startsAt.minus(Duration.ofMinutes(15)).let { d -> d >= now && d < week } }
            .map { reminderJson(store, -it.id, "event", it.title, it.startsAt.minus(Duration.ofMinutes(15))) }
        obj("reminders" to (custom + tasks + events).sortedBy { it["fireAt"].toString() })
    }
    post("api/m/reminders") {
        val text = str("text")?.trim().orEmpty().ifEmpty { throw HttpError(400, "Le rappel est vide.") }
        val at = time("at")?.atZone(store.zone)?.toLocalDateTime() ?: throw HttpError(400, "Date manquante.")
        val repeat = str("repeat").orEmpty()
        val weekdays = (str("weekdays")?.split(',') ?: strings("weekdays")).mapNotNull { it.trim().toIntOrNull() }.toSet()
        val until = str("repeatUntil")?.takeIf { it.isNotBlank() }?.let { store.parseTime(it)?.let(store::dayOf) }
        val seriesId = if (repeat in repeatLabels) store.nextId() else null
        val made = occurrences(at, repeat, weekdays, until).map { Reminder(store.nextId(), text, it, repeat, seriesId) }
        if (made.isEmpty()) throw HttpError(400, "Aucune date avant la fin choisie.")
        user.reminders += made
        obj("id" to (seriesId ?: made.first().id))
    }
    delete("api/m/reminders/{id}") {
        val r = user.reminders.firstOrNull { it.id == id() || it.seriesId == id() } ?: throw HttpError(404, "Rappel introuvable.")
        if (query["series"] == "0" || r.seriesId == null) user.reminders.remove(r) else user.reminders.removeAll { it.seriesId == r.seriesId }
        ok()
    }
}

