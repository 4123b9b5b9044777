// Stand-in server: the assistant's conversation, answering by quoting the user's own tasks, events, notes, goals and recordings that match the question's words.
package stubs.server

import java.time.*

/** The answer to a question: what the user holds about its words, or the day it names. */
fun reply(u: User, store: Store, question: String): String {
    val words = keywords(question).filter { it !in setOf("aujourd", "hui", "demain", "semaine", "quoi", "prevu", "dernier", "derniere") }
    val p = plain(question)
    val day: LocalDate? = when {
        p.contains("demain") -> store.today().plusDays(1)
        p.contains("aujourd'hui") -> store.today()
        else -> null
    }
    val lines = mutableListOf<Pair<Int, String>>()
    fun hit(text: String, line: String) {
        val s = score(text, words)
        if (words.isNotEmpty() && s > 0) lines += s to line
    }
    u.tasks.filter { it.status != "cancelled" }.forEach { t ->
        val line = "Tâche « ${t.title} »" + (t.dueAt?.let { ", pour ${store.label(it)}" } ?: "") + (if (t.status == "done") " (faite)" else "")
        if (day != null && t.dueAt?.let { store.dayOf(it) == day } == true && words.isEmpty()) lines += 1 to line else hit("${t.title} ${t.entityName.orEmpty()}", line)
    }
    u.events.filter { it.status != "cancelled" }.forEach { e ->
        val line = "Rendez-vous « ${e.title} » ${store.label(e.startsAt, !e.allDay)}" + (e.location?.let { ", $it" } ?: "")
        if (day != null && store.dayOf(e.startsAt) == day && words.isEmpty()) lines += 2 to line else hit("${e.title} ${e.location.orEmpty()}", line)
    }
    u.notes.forEach { n -> hit(n.text, "Note du ${store.label(n.createdAt)} : « ${n.text} »") }
    u.goals.forEach { g -> hit(g.title, "Objectif « ${g.title} »") }
    u.recordings.forEach { r ->
        val best = r.segments.maxByOrNull { score(it.text, words) }?.takeIf { score(it.text, words) > 0 }
        if (best != null || score(r.title, words) > 0) lines += (score(r.title, words) + (best?.let { score(it.text, words) } ?: 0)) to
            "Enregistrement « ${r.title} » du ${store.label(r.recordedAt)}" + (best?.let { " : « ${it.text} »" } ?: "")
    }
    val about = words.joinToString(" ").ifEmpty { day?.let { store.label(store.startOfDay(it)) } ?: question.trim() }
    if (lines.isEmpty()) return "Je ne trouve rien sur « $about » dans tes tâches, rendez-vous, notes ou enregistrements."
    return "Voici ce que je trouve sur « $about » :\n" + lines.sortedByDescending { it.first }.take(6).joinToString("\n") { "• ${it.second}" }
}

private fun ask(u: User, store: Store, question: String): String {
    u.turns += Turn(store.nextId(), "user", question, store.now())
    val answer = reply(u, store, question)
    u.turns += Turn(store.nextId(), "assistant", answer, store.now())
    return answer
}

fun Router.assistantRoutes() {
    get("api/m/assistant") {
        obj("turns" to user.turns.map { obj("id" to it.id, "role" to it.role, "content" to it.content, "createdAt" to it.createdAt) })
    }
    post("api/m/assistant") {
        val message = str("message")?.trim().orEmpty().ifEmpty { throw HttpError(400, "La question est vide.") }
        obj("reply" to ask(user, store, message))
    }
    delete("api/m/assistant") {
        val id = query["turn"]?.toIntOrNull() ?: throw HttpError(400, "Tour manquant.")
        if (!user.turns.removeAll { it.id == id }) throw HttpError(404, "Tour introuvable.")
        ok()
    }
    post("api/m/assistant/voice") {
        val question = hear(bytes) ?: return@post obj("error" to "Je n'ai rien compris dans cet audio (${"%.1f".format(audioSeconds(bytes) ?: 0.0)} s).")
        obj("question" to question, "reply" to ask(user, store, question))
    }
}
