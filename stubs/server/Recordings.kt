// Stand-in server: recordings (list, detail, edits, notes, speakers, outputs, actions, share links, questions), with transcripts and summaries written from what each recording carries.
//
// The detail is GET api/m/recordings/{id} (the tree names no path for it). The "transcript" is
// what hear() (Derive.kt) got from the audio of each chunk or file plus the notes typed while
// recording, in time order ("Marie : …" names a speaker), or the title when there is nothing else;
// the summary, mind map and actions are read from those sentences. When the preference
// autoActions is on, actions become proposed tasks (the inbox) linked to the recording.
package stubs.server

import kotlinx.serialization.json.*

val templates = listOf(
    Triple("auto", "Automatique", "Choisi selon le type d'enregistrement"),
    Triple("reunion", "Compte rendu de réunion", "Contexte, décisions, actions et questions ouvertes"),
    Triple("client", "Rendez-vous client", "Besoins, objections et prochaines étapes"),
    Triple("entretien", "Entretien", "Points abordés, questions et suites"),
    Triple("idees", "Idées", "Les idées et ce qu'il reste à faire"),
)
private val decisionCues = listOf("decide", "decision", "on garde", "on part sur", "valide", "convenu", "d'accord pour", "retenu", "c'est acte")

fun defaultTitle(store: Store, r: Recording) =
    (if (r.kind == "note") "Note" else "Réunion") + " du " + store.label(r.recordedAt, withTime = true).substringAfter(' ')

/** The sentences a recording holds: its transcript, then notes added since. */
private fun material(r: Recording): List<Pair<Segment?, String>> = (r.segments.flatMap { s -> sentences(s.text).map { s to it } } +
    r.notes.filter { n -> n.kind != "photo" && n.body.isNotBlank() }.flatMap { n -> sentences(n.body).map { null to it } } +
    r.notes.mapNotNull { it.mediaText }.map { null to it }).distinctBy { plain(it.second) }

/** Transcript, title, summary and actions, read again from the recording's input. */
fun analyse(u: User, store: Store, r: Recording) {
    val pieces = (r.live.filter { it.text.isNotBlank() }.map { Triple(it.startS, it.endS, it.text) } +
        r.notes.filter { it.kind == "text" && it.body.isNotBlank() }.map { Triple(it.atS ?: 0.0, (it.atS ?: 0.0) + 2 + it.body.split(' ').size * 0.4, it.body) })
        .sortedBy { it.first }
    val names = mutableListOf<String>()
    r.segments = pieces.mapIndexed { ord, (start, end, text) ->
        val named = Regex("^([\\p{Lu}][\\p{L}-]+)\\s*:\\s*(.+)$").find(text)
        val speaker = named?.groupValues?.get(1)?.let { n -> if (n !in names) names += n; "S${names.indexOf(n) + 1}" } ?: "S1"
        Segment(ord, start, end, speaker, named?.groupValues?.get(2) ?: text)
    }.ifEmpty { listOf(Segment(0, 0.0, r.durationS ?: 1.0, "S1", r.title.ifBlank { defaultTitle(store, r) })) }
    names.forEachIndexed { i, n -> r.speakers.putIfAbsent("S${i + 1}", n) }
    if (r.title.isBlank()) r.title = if (pieces.isEmpty()) defaultTitle(store, r)
        else capitalized(sentences(r.segments.first().text).first().split(' ').take(6).joinToString(" "))
    r.outputs.clear()
    r.outputs += makeOutput(u, store, r, "summary", r.template, null, proposeActions = true)
    r.status = "ready"
    r.error = null
}

/** A summary or mind map from the recording's sentences; [proposeActions] turns its actions into proposed tasks (autoActions). */
fun makeOutput(u: User, store: Store, r: Recording, kind: String, template: String?, objective: String?, proposeActions: Boolean = false): Output {
    val key = template?.takeIf { t -> templates.any { it.first == t } && t != "auto" } ?: if (r.kind == "note") "idees" else "reunion"
    val out = Output(store.nextId(), kind, if (kind == "mindmap") "Carte mentale" else templates.first { it.first == key }.second,
        template?.ifBlank { null }, objective?.ifBlank { null }, store.now())
    val focus = keywords(objective.orEmpty())
    val all = material(r).sortedByDescending { score(it.second, focus) }
    val questions = all.filter { it.second.trimEnd().endsWith("?") }
    val decisions = all.filter { s -> s !in questions && decisionCues.any { plain(s.second).contains(it) } }
    val actions = all.filter { isAction(it.second) && it !in questions }
    val points = all - questions.toSet() - decisions.toSet() - actions.toSet()
    fun bullets(list: List<Pair<Segment?, String>>) = list.joinToString("\n") { "- ${capitalized(it.second)}" }
    if (kind == "mindmap") {
        val topics = all.flatMap { keywords(it.second) }.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.take(4).map { it.key }
        out.contentMd = "# ${r.title}\n" + (if (objective.isNullOrBlank()) "" else "## $objective\n" + bullets(all.filter { score(it.second, focus) > 0 }) + "\n") +
            "## Sujets\n" + topics.joinToString("\n") { t -> "- $t\n" + all.filter { t in keywords(it.second) }.take(3).joinToString("\n") { "  - ${it.second}" } } +
            (if (decisions.isEmpty()) "" else "\n## Décisions\n" + bullets(decisions)) + (if (actions.isEmpty()) "" else "\n## Actions\n" + bullets(actions))
        return out
    }
    val sections = when (key) {
        "client" -> listOf("Besoins exprimés" to points, "Objections et questions" to questions, "Accords" to decisions, "Prochaines étapes" to actions)
        "entretien" -> listOf("Points abordés" to points + decisions, "Questions" to questions, "Suites" to actions)
        "idees" -> listOf("Idées" to points + decisions + questions, "À faire" to actions)
        else -> listOf("Contexte" to points, "Décisions" to decisions, "Actions" to actions, "Questions ouvertes" to questions)
    }.filter { it.second.isNotEmpty() }
    out.contentMd = (if (objective.isNullOrBlank()) "" else "Objectif : $objective\n\n") +
        sections.joinToString("\n\n") { (title, list) -> "## $title\n" + bullets(list) }.ifEmpty { "Rien de plus que le titre : « ${r.title} »." }
    val items = actions.map { (segment, sentence) ->
        val proposed = u.tasks.firstOrNull { it.recordingId == r.id && it.title == taskTitle(sentence) }
            ?: if (proposeActions && u.pref("autoActions")) propose(u, store, sentence, null, r, segment) as? Task else null
        obj("title" to taskTitle(sentence), "owner" to personIn(sentence), "due" to dateIn(sentence, store)?.first, "segment" to segment?.ord, "taskId" to proposed?.id)
    }
    out.data = obj("decisions" to decisions.map { it.second }, "questions" to questions.map { it.second }, "actions" to items)
    return out
}

private fun outputJson(u: User, o: Output) = obj(
    "id" to o.id, "kind" to o.kind, "title" to o.title, "template" to o.template, "objective" to o.objective, "status" to "ready",
    "contentMd" to o.contentMd, "createdAt" to o.createdAt,
    "data" to o.data?.let { d ->
        JsonObject(d + ("actions" to j((d["actions"] as? List<*>).orEmpty().map { a ->
            val item = a as JsonObject
            val task = (item["taskId"] as? JsonPrimitive)?.intOrNull?.let { id -> u.tasks.firstOrNull { it.id == id } }
            JsonObject(item + ("taskStatus" to j(task?.status)))
        })))
    },
)

fun recordingSummary(r: Recording, words: List<String>?) = obj(
    "id" to r.id, "title" to r.title, "recordedAt" to r.recordedAt, "durationS" to r.durationS, "status" to r.status,
    "kind" to r.kind, "source" to r.source, "speakers" to r.segments.map { it.speaker }.distinct().size,
    "hasSummary" to r.outputs.any { it.kind == "summary" }, "starred" to r.starred, "tags" to emptyList<String>(),
    "snippet" to (r.segments.maxByOrNull { score(it.text, words.orEmpty()) }?.text),
)

private fun detailJson(call: Call, u: User, r: Recording) = obj(
    "id" to r.id, "title" to r.title, "kind" to r.kind, "status" to r.status, "error" to r.error, "recordedAt" to r.recordedAt,
    "durationS" to r.durationS, "language" to "fr", "source" to r.source, "starred" to r.starred, "tags" to emptyList<String>(),
    "webUrl" to "${call.base}/enregistrements/${r.id}",
    "speakers" to r.speakers.map { (key, name) -> obj("key" to key, "name" to name) },
    "segments" to r.segments.map { obj("ord" to it.ord, "startS" to it.startS, "endS" to it.endS, "speaker" to it.speaker, "text" to it.text) },
    "notes" to r.notes.map { obj("id" to it.id, "kind" to it.kind, "body" to it.body, "atS" to it.atS, "mediaText" to it.mediaText) },
    "outputs" to r.outputs.map { outputJson(u, it) },
    "shares" to r.shares.filter { s -> s.expiresAt?.let { it > call.store.now() } ?: true }
        .map { obj("id" to it.id, "url" to "${call.base}/s/${it.token}", "parts" to it.parts, "expiresAt" to it.expiresAt) },
    "derived" to obj(
        "tasks" to u.tasks.filter { it.recordingId == r.id && it.status != "cancelled" }.map { obj("id" to it.id, "title" to it.title, "status" to it.status, "dueAt" to it.dueAt, "kind" to it.kind) },
        "events" to u.events.filter { it.recordingId == r.id }.map { obj("id" to it.id, "title" to it.title, "startsAt" to it.startsAt, "allDay" to it.allDay, "status" to it.status) },
    ),
    "live" to r.live.map { obj("seq" to it.seq, "startS" to it.startS, "endS" to it.endS, "text" to it.text) },
    "event" to u.events.firstOrNull { it.id == r.eventId }?.let { linkedEvent(u, it) },
)

private fun answer(u: User, question: String, ids: List<Int>, previous: String?): JsonObject {
    val words = keywords(question).ifEmpty { keywords(previous.orEmpty()) }
    val recordings = ids.mapNotNull { id -> u.recordings.firstOrNull { it.id == id } }
    val hits = recordings.flatMap { r -> r.segments.map { r to it } }.filter { score(it.second.text, words) > 0 }
        .sortedByDescending { score(it.second.text, words) }.take(3).sortedBy { it.second.startS }
    val titles = recordings.joinToString(", ") { "« ${it.title} »" }
    val parts = if (hits.isEmpty()) listOf(obj("text" to "Je ne trouve rien sur « ${words.joinToString(" ")} » dans $titles."))
    else listOf(obj("text" to "Dans $titles :")) + hits.map { (r, s) ->
        obj("text" to " « ${s.text} »", "citations" to listOf(obj("recordingId" to r.id, "title" to r.title, "ord" to s.ord, "startS" to s.startS,
            "speaker" to (r.speakers[s.speaker] ?: "Intervenant ${s.speaker.removePrefix("S")}"), "quote" to s.text)))
    } + obj("text" to ".")
    return obj("parts" to parts, "recordingIds" to recordings.map { it.id })
}

fun Router.recordingRoutes() {
    get("api/m/recordings") {
        val words = keywords(query["q"].orEmpty())
        val found = user.recordings.filter { r -> words.isEmpty() || score(r.title + " " + material(r).joinToString(" ") { it.second }, words) == words.size }
            .sortedByDescending { it.recordedAt }
        val pages = maxOf(1, (found.size + 19) / 20)
        val page = (query["page"]?.toIntOrNull() ?: 1).coerceIn(1, pages)
        obj("items" to found.drop((page - 1) * 20).take(20).map { recordingSummary(it, words) }, "total" to found.size, "page" to page, "pages" to pages)
    }
    get("api/m/recordings/{id}") { detailJson(this, user, user.recording(id())) }
    patch("api/m/recordings/{id}") {
        val r = user.recording(id())
        str("title")?.takeIf { it.isNotBlank() }?.let { r.title = it.trim() }
        bool("starred")?.let { r.starred = it }
        ok()
    }
    post("api/m/recordings/{id}/kind") { user.recording(id()).kind = str("kind") ?: "meeting"; ok() }
    post("api/recordings/{id}/retry") { analyse(user, store, user.recording(id())); ok() }
    get("api/m/templates") { obj("templates" to templates.map { (key, name, description) -> obj("key" to key, "name" to name, "description" to description, "builtin" to true) }) }
    post("api/m/recordings/{id}/outputs") {
        val r = user.recording(id())
        val o = makeOutput(user, store, r, if (str("kind") == "mindmap") "mindmap" else "summary", str("template"), str("objective"))
        r.outputs += o
        obj("id" to o.id)
    }
    post("api/m/recordings/{id}/tasks") {
        val r = user.recording(id())
        val o = r.outputs.firstOrNull { it.id == int("outputId") } ?: throw HttpError(404, "Résultat introuvable.")
        val actions = (o.data?.get("actions") as? List<*>).orEmpty().map { it as JsonObject }.toMutableList()
        var added = 0
        strings("actions").mapNotNull { it.toIntOrNull() }.filter { it in actions.indices }.forEach { i ->
            if (actions[i]["taskId"] != null) return@forEach
            val item = actions[i]
            val t = addTask(user, store, (item["title"] as JsonPrimitive).content)
            t.recordingId = r.id
            t.dueAt = store.parseTime((item["due"] as? JsonPrimitive)?.content)
            (item["owner"] as? JsonPrimitive)?.content?.let { setPerson(user, store, t, "me"); t.entityName = it; t.entityId = contactOf(user, store, it).id }
            t.origin = Origin(r.id, r.title, r.recordedAt, (item["segment"] as? JsonPrimitive)?.intOrNull, t.title)
            actions[i] = JsonObject(item + ("taskId" to j(t.id)))
            added++
        }
        o.data = JsonObject(o.data.orEmpty() + ("actions" to j(actions)))
        obj("added" to added)
    }
    post("api/m/recordings/{id}/speakers") {
        val r = user.recording(id())
        val name = str("name")?.trim().orEmpty().ifEmpty { throw HttpError(400, "Le nom est vide.") }
        r.speakers[str("key") ?: throw HttpError(400, "Intervenant manquant.")] = name
        if (bool("contact") == true) contactOf(user, store, name)
        heardVoice(user, store, name, plain(name) == plain(user.account.name), r.recordedAt)
        ok()
    }
    post("api/m/recordings/{id}/notes") {
        val r = user.recording(id())
        val n = RecNote(store.nextId(), str("kind") ?: "text", str("body")?.trim().orEmpty(), double("atS"))
        r.notes += n
        obj("id" to n.id)
    }
    post("api/m/recordings/{id}/share") {
        val r = user.recording(id())
        val days = int("days") ?: 7
        val s = Share(store.nextId(), store.randomToken(), strings("parts"), if (days > 0) store.now().plusDays(days.toLong()) else null)
        r.shares += s
        obj("id" to s.id, "url" to "$base/s/${s.token}", "expiresAt" to s.expiresAt)
    }
    post("api/recordings/ask") {
        val history = list("history").mapNotNull { (it as? JsonObject)?.get("q") as? JsonPrimitive }.lastOrNull()?.content
        answer(user, str("question").orEmpty(), strings("recordingIds").mapNotNull { it.toIntOrNull() }, history)
    }
}
