// Stand-in server: the profile and account deletion, AI consent, preferences, areas and the team.
//
// Team paths: both forms found in the tree are served. Invites: POST api/m/team or
// POST api/m/team/invite {label} → {id, url, link, expiresAt}; revoke: DELETE api/m/team/invite/{id}
// or DELETE api/m/team/{id}?kind=invite; remove a member: DELETE api/m/team/members/{tenantId} or
// DELETE api/m/team/{tenantId}?kind=member. Joining (no caller in the app): POST api/m/team/join {code},
// signed in as the invited account.
package stubs.server

import java.time.*
import kotlinx.serialization.json.*

fun defaultPreferences(): JsonObject = obj(
    "vocabulary" to emptyList<String>(), "reportToWhatsapp" to true, "whatsappReady" to false, "askSpeakerNames" to true,
    "liveTranscript" to true, "autoSplit" to obj("gapMinutes" to 5), "autoStopMinutes" to 30, "autoActions" to true,
    "recordPrompt" to true, "reportToEmail" to false, "areaReviewDays" to 30, "goalReminder" to "09:00",
    "goalReminderPush" to true, "goalDailyRecap" to true, "reminderWhatsapp" to true, "meetingPrep" to true, "weeklySweep" to true,
)

fun User.pref(key: String): Boolean = (prefs[key] as? JsonPrimitive)?.content != "false"

private fun me(u: User) = obj(
    "name" to u.account.name, "email" to u.account.email, "account" to (u.teamOwner?.name ?: u.account.name),
    "assistantName" to "Giny", "ownerName" to u.account.name, "whatsappLinked" to ((u.prefs["whatsappReady"] as? JsonPrimitive)?.content == "true"),
    "teamMember" to (u.teamOwner != null), "teamOwnerName" to u.teamOwner?.name, "aiConsent" to u.aiConsent,
)

private fun disclosure(call: Call, u: User) = obj(
    "providers" to listOf(
        obj("id" to "speech", "name" to "Reconnaissance vocale", "company" to "Serveur de remplacement, sur cette machine",
            "purpose" to "Transcrire tes enregistrements et tes dictées", "data" to listOf("l'audio de tes enregistrements", "tes dictées")),
        obj("id" to "language", "name" to "Modèle de langue", "company" to "Serveur de remplacement, sur cette machine",
            "purpose" to "Résumer, proposer des tâches et répondre à tes questions",
            "data" to listOf("tes notes", "les transcriptions", "tes tâches et rendez-vous")),
        obj("id" to "voice", "name" to "Synthèse vocale", "company" to "Serveur de remplacement, sur cette machine",
            "purpose" to "Lire ton brief vocal", "data" to listOf("le texte du brief")),
    ),
    "terms" to "Ces services ne gardent rien après leur réponse et n'apprennent pas de tes données.",
    "neverSent" to "Ton mot de passe et tes contacts ne partent jamais.",
    "consentedAt" to u.consentedAt, "consented" to (u.aiConsent == true), "policyUrl" to "${call.base}/confidentialite",
)

private fun areasJson(u: User, withSuggestions: Boolean = true) = obj(
    "areas" to u.areas.map { a ->
        obj("id" to a.id, "name" to a.name, "description" to a.description,
            "openTasks" to u.tasks.count { it.isOpen() && it.areaId == a.id }, "activeGoals" to u.goals.count { it.status == "active" && it.areaId == a.id })
    },
    "suggestions" to if (withSuggestions) u.areaSuggestions.map { (name, description) -> obj("name" to name, "description" to description) } else null,
)

/** Names met in the user's tasks and notes that are neither people (contacts) nor areas yet. */
private fun suggestAreas(u: User): List<Pair<String, String>> {
    val texts = u.tasks.filter { it.status != "cancelled" }.map { it.title } + u.notes.map { it.text }
    val taken = (u.areas.map { it.name } + u.contacts.map { it.name }).map(::plain).toSet()
    return texts.flatMap { t -> sentences(t).mapNotNull { personIn(it) }.map { it to t } }
        .filter { plain(it.first) !in taken }
        .groupBy({ it.first }, { it.second })
        .entries.sortedByDescending { it.value.size }.take(5)
        .map { (name, seen) -> name to "Vu dans : " + seen.distinct().take(2).joinToString(" ; ") }
}

private fun teamJson(store: Store, u: User) = obj(
    "member" to (u.teamOwner != null), "ownerName" to u.teamOwner?.name,
    "members" to u.members.map { m ->
        obj("tenantId" to m.accountId, "name" to m.name, "email" to m.email, "joinedAt" to m.joinedAt)
    },
    "invites" to u.invites.filter { it.expiresAt > store.now() }.map { obj("id" to it.id, "label" to it.label, "expiresAt" to it.expiresAt, "createdAt" to it.createdAt) },
)

private fun invite(call: Call): JsonObject = with(call) {
    val i = Invite(store.nextId(), str("label")?.trim()?.takeIf { it.isNotEmpty() }, store.randomToken(), store.now(), store.now().plus(Duration.ofDays(14)))
    user.invites += i
    val url = "$base/rejoindre/${i.code}"
    obj("id" to i.id, "url" to url, "link" to url, "expiresAt" to i.expiresAt)
}

private fun removeMember(store: Store, u: User, tenantId: Int) {
    val m = u.members.firstOrNull { it.accountId == tenantId } ?: throw HttpError(404, "Membre introuvable.")
    u.members.remove(m)
    store.users[tenantId]?.teamOwner = null
}

fun Router.settingsRoutes() {
    get("api/m/me") { me(user) }
    delete("api/m/me") {
        if (str("confirm") != "SUPPRIMER") throw HttpError(400, "Écris SUPPRIMER pour confirmer.")
        store.deleteAccount(user.account)
        ok()
    }
    get("api/m/ai-consent") { disclosure(this, user) }
    post("api/m/ai-consent") { user.aiConsent = true; user.consentedAt = store.now(); disclosure(this, user) }
    delete("api/m/ai-consent") { user.aiConsent = false; user.consentedAt = null; disclosure(this, user) }
    get("api/m/preferences") { user.prefs }
    patch("api/m/preferences") { user.prefs = JsonObject(user.prefs + body); user.prefs }

    get("api/m/areas") { areasJson(user) }
    post("api/m/areas") {
        val u = user
        val adding = if (bool("all") == true) u.areaSuggestions.toList()
            else listOf((str("name")?.trim().orEmpty().ifEmpty { throw HttpError(400, "Le nom est vide.") }) to str("description").orEmpty().trim())
        adding.forEach { (name, description) ->
            if (u.areas.none { plain(it.name) == plain(name) }) u.areas += Area(store.nextId(), name, description)
            u.areaSuggestions.removeAll { plain(it.first) == plain(name) }
        }
        areasJson(u)
    }
    patch("api/m/areas/{id}") {
        val u = user
        val a = u.area(id())
        str("name")?.takeIf { it.isNotBlank() }?.let { a.name = it.trim() }
        str("description")?.let { a.description = it.trim() }
        val at = u.areas.indexOf(a)
        val to = when (str("move")) { "up" -> at - 1; "down" -> at + 1; else -> at }.coerceIn(0, u.areas.size - 1)
        u.areas.removeAt(at); u.areas.add(to, a)
        areasJson(u)
    }
    delete("api/m/areas/{id}") {
        val u = user
        val a = u.area(id())
        u.areas.remove(a)
        u.tasks.filter { it.areaId == a.id }.forEach { it.areaId = null }
        u.goals.filter { it.areaId == a.id }.forEach { it.areaId = null }
        areasJson(u)
    }
    post("api/m/areas/suggest") {
        val u = user
        u.areaSuggestions.clear()
        u.areaSuggestions += suggestAreas(u)
        obj("suggestions" to u.areaSuggestions.map { (name, description) -> obj("name" to name, "description" to description) })
    }

    get("api/m/team") { teamJson(store, user) }
    post("api/m/team") { invite(this) }
    post("api/m/team/invite") { invite(this) }
    delete("api/m/team/invite/{id}") { user.invites.removeAll { it.id == id() }; ok() }
    delete("api/m/team/members/{id}") { removeMember(store, user, id()); ok() }
    delete("api/m/team/{id}") {
        if (query["kind"] == "member") removeMember(store, user, id()) else user.invites.removeAll { it.id == id() }
        ok()
    }
    post("api/m/team/join") {
        val owner = store.users.values.firstOrNull { u -> u.invites.any { it.code == str("code") && it.expiresAt > store.now() } }
            ?: throw HttpError(404, "Invitation inconnue ou expirée.")
        if (owner === user) throw HttpError(400, "C'est ta propre invitation.")
        owner.invites.removeAll { it.code == str("code") }
        owner.members += Member(user.account.id, user.account.name, user.account.email, store.now())
        user.teamOwner = owner.account
        obj("ok" to true, "ownerName" to owner.account.name)
    }
}

