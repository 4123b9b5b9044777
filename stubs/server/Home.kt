// Stand-in server: the home digest, quick notes (typed and dictated), the onboarding card and the Google link.
//
// Paths the app's tree does not name, chosen here for the app-side code:
//   POST api/m/notes/voice   body = the audio file (as VoiceRecorder's Api.postFile sends it)
//        → {text, id}: the heard text (see hear() in Derive.kt) and the id of the stored note.
//   GET  api/m/recordings/{id} → RecordingDetail (Recordings.kt).
// A note (typed, dictated or saved from the assistant) is stored, and each of its sentences that
// reads as an action becomes a proposed task (the inbox), one naming a meeting and a date a
// pending event: "Appeler Marie demain" gives the proposed task "Appeler Marie demain", due tomorrow.
package stubs.server

import kotlinx.serialization.json.*

fun addNote(u: User, store: Store, text: String, source: String): Pair<Note, List<Any>> {
    val note = Note(store.nextId(), text.trim(), store.now(), source)
    u.notes += note
    return note to sentences(note.text).mapNotNull { propose(u, store, it, note.id) }
}

private fun noteReply(note: Note, derived: List<Any>, vararg extra: Pair<String, Any?>) = obj(
    "id" to note.id, "ok" to true, *extra,
    "tasks" to derived.filterIsInstance<Task>().map { it.id }, "events" to derived.filterIsInstance<Event>().map { it.id },
)

private fun focusReason(store: Store, t: Task): String = when {
    t.isLate(store) -> "En retard depuis ${store.label(t.dueAt!!)}"
    t.pinned -> "Épinglée"
    t.postponeCount >= 2 -> "Reportée ${t.postponeCount} fois"
    t.dueAt != null && store.dayOf(t.dueAt!!) == store.today() -> "Prévue aujourd'hui"
    else -> "À faire quand tu peux"
}

fun homeJson(u: User, store: Store): JsonObject {
    val today = store.today()
    val dayStart = store.startOfDay(today)
    val dayEnd = store.startOfDay(today.plusDays(1))
    val events = u.events.filter { it.status != "cancelled" && it.startsAt < dayEnd && eventEnd(it) > dayStart }.sortedBy { it.startsAt }
    val open = u.tasks.filter { it.isOpen() }
    val tasks = open.filter { it.kind != "waiting" && (it.dueAt == null || it.dueAt!! < dayEnd || it.pinned) }
        .sortedWith(compareBy<Task> { !it.isLate(store) }.thenBy { !it.pinned }.thenBy { it.dueAt == null }.thenBy { it.dueAt }.thenBy { it.createdAt })
        .take(15)
    val focus = tasks.take(3)
    return obj(
        "events" to events.map { obj("id" to it.id, "title" to it.title, "startsAt" to it.startsAt, "allDay" to it.allDay, "location" to it.location, "pending" to (it.status == "pending")) },
        "tasks" to tasks.map { taskJson(u, store, it) },
        "recordings" to u.recordings.sortedByDescending { it.recordedAt }.take(5).map { recordingSummary(it, null) },
        "goals" to u.goals.filter { it.status == "active" }.map { goalJson(u, store, it) },
        "stats" to obj("open" to open.size),
        "inboxCount" to u.tasks.count { it.status == "proposed" },
        "waiting" to open.filter { it.kind == "waiting" }.sortedBy { it.followUpAt ?: it.dueAt ?: it.createdAt }.map { taskJson(u, store, it) },
        "focus" to focus.map { t ->
            obj("id" to t.id, "title" to t.title, "kind" to t.kind, "dueAt" to t.dueAt, "entityName" to t.entityName, "reason" to focusReason(store, t),
                "late" to t.isLate(store), "pinned" to t.pinned, "postponeCount" to t.postponeCount, "estimateMinutes" to t.estimateMinutes)
        },
        "focusOthers" to tasks.size - focus.size,
        "ideasCount" to u.tasks.count { it.status == "idea" && it.archivedAt == null },
        "stalledCount" to stalled(u, store).size,
        "duplicatesCount" to duplicates(u).size,
    )
}

fun Router.homeRoutes() {
    get("api/m/home") { homeJson(user, store) }
    post("api/m/notes") {
        val text = str("text")?.trim().orEmpty().ifEmpty { throw HttpError(400, "La note est vide.") }
        val (note, derived) = addNote(user, store, text, "text")
        noteReply(note, derived)
    }
    post("api/m/notes/voice") {
        val text = hear(bytes) ?: "Note vocale sans mots reconnus (${audioSeconds(bytes)?.let { "%.1f s".format(it) } ?: "${bytes.size} octets"})"
        val (note, derived) = addNote(user, store, text, "voice")
        noteReply(note, derived, "text" to text)
    }
    get("api/m/onboarding") {
        val u = user
        val steps = listOf(
            obj("key" to "first", "title" to "Confie ta première note", "detail" to "Écris ou dicte-la depuis l'accueil.", "done" to (u.notes.isNotEmpty() || u.recordings.isNotEmpty())),
            obj("key" to "app", "title" to "Active les rappels", "detail" to "Giny te prévient sur ce téléphone.", "done" to u.remindersSynced),
            obj("key" to "google", "title" to "Relie ton agenda Google", "detail" to "Tes rendez-vous arrivent tout seuls.", "done" to u.googleLinked),
            obj("key" to "areas", "title" to "Crée tes domaines", "detail" to "Perso, travail, club…", "done" to u.areas.isNotEmpty()),
        )
        obj("done" to steps.all { it["done"].toString() == "true" }, "steps" to steps)
    }
    post("api/m/google") {
        val code = store.randomToken()
        user.googleCode = code
        obj("url" to "$base/google/link?code=$code")
    }
    get("google/link", public = true) {
        val u = store.users.values.firstOrNull { it.googleCode != null && it.googleCode == query["code"] }
            ?: throw HttpError(404, "Lien inconnu.")
        u.googleLinked = true
        u.googleCode = null
        htmlReply("Agenda Google relié", "Le compte de ${u.account.name} est relié.")
    }
}
