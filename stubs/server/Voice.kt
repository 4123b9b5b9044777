// Stand-in server: the daily voice brief (its script written from the day's events, tasks and goals, its audio a generated WAV), voice previews and the known voices.
package stubs.server

import java.time.*
import kotlinx.serialization.json.*

private val voiceOptions = listOf("sage" to "Sage", "claire" to "Claire", "louis" to "Louis", "nora" to "Nora")
private val styleOptions = listOf("chaleureux" to "Chaleureux", "sobre" to "Sobre", "energique" to "Énergique")

fun defaultVoiceSettings(): JsonObject = obj(
    "enabled" to false, "voice" to "sage", "style" to "chaleureux", "speed" to 1.0, "mode" to "both", "weekly" to false, "goals" to false,
)

private fun setting(u: User, key: String) = (u.voice[key] as? JsonPrimitive)?.content

/** The brief read from the day: events, open tasks (late ones named), and goals when asked for. */
fun briefScript(u: User, store: Store): String {
    val today = store.today()
    val events = u.events.filter { it.status != "cancelled" && store.dayOf(it.startsAt) == today }.sortedBy { it.startsAt }
    val tasks = u.tasks.filter { it.isOpen() && it.kind != "waiting" && it.dueAt?.let { d -> !store.dayOf(d).isAfter(today) } == true }
    val late = tasks.filter { it.isLate(store) }
    return buildString {
        append("Bonjour ${u.account.name}. Nous sommes ${store.label(store.now())}. ")
        append(if (events.isEmpty()) "Aucun rendez-vous aujourd'hui. " else "${events.size} rendez-vous : " +
            events.joinToString(", ") { (if (it.allDay) "" else store.label(it.startsAt, true).substringAfter(" à ") + " ") + it.title } + ". ")
        append(if (tasks.isEmpty()) "Aucune tâche prévue. " else "${tasks.size} tâche${if (tasks.size > 1) "s" else ""} pour aujourd'hui : " +
            tasks.joinToString(", ") { it.title } + ". ")
        if (late.isNotEmpty()) append("Dont ${late.size} en retard. ")
        val inbox = u.tasks.count { it.status == "proposed" }
        if (inbox > 0) append("$inbox proposition${if (inbox > 1) "s" else ""} à trier. ")
        if (setting(u, "goals") == "true") u.goals.filter { it.status == "active" }.takeIf { it.isNotEmpty() }
            ?.let { append("Tes objectifs : ${it.joinToString(", ") { g -> g.title }}. ") }
    }.trim()
}

/** Spoken text as a short WAV: about 0.5 to 2 seconds of a tone set by the voice, carrying the text. */
fun speak(text: String, voice: String, speed: Double): ByteArray =
    wav((0.5 + text.split(' ').size / 100.0).coerceAtMost(2.0) / speed.coerceIn(0.5, 2.0), voice.hashCode(), text)

fun makeBrief(u: User, store: Store): Brief {
    val script = briefScript(u, store)
    return Brief(store.today(), script, speak(script, setting(u, "voice") ?: "sage", setting(u, "speed")?.toDoubleOrNull() ?: 1.0)).also { u.brief = it }
}

private fun voiceState(u: User, store: Store) = obj(
    "settings" to u.voice,
    "voices" to voiceOptions.map { (id, label) -> obj("id" to id, "label" to label) },
    "styles" to styleOptions.map { (id, label) -> obj("id" to id, "label" to label) },
    "whatsappReady" to ((u.prefs["whatsappReady"] as? JsonPrimitive)?.content == "true"),
    "today" to u.brief?.takeIf { it.day == store.today() }?.let { obj("durationS" to audioSeconds(it.wav), "script" to it.script) },
)

/** A voice heard in recordings: the owner's at the first meeting, the others when a speaker is named. */
fun heardVoice(u: User, store: Store, name: String, owner: Boolean, at: Instant) {
    val known = u.voices.firstOrNull { plain(it.name) == plain(name) }
    if (known != null) known.lastHeardAt = maxOf(known.lastHeardAt, at) else u.voices += VoiceSample(store.nextId(), name, owner, at)
}

fun Router.voiceRoutes() {
    get("api/m/voice") { voiceState(user, store) }
    patch("api/m/voice") { user.voice = JsonObject(user.voice + body); voiceState(user, store) }
    post("api/m/voice-brief") { val b = makeBrief(user, store); obj("ok" to true, "durationS" to audioSeconds(b.wav)) }
    post("api/m/voice/test") {
        val b = makeBrief(user, store)
        obj("sent" to ((user.prefs["whatsappReady"] as? JsonPrimitive)?.content == "true"), "durationS" to audioSeconds(b.wav))
    }
    get("api/voice/brief") {
        val b = user.brief?.takeIf { it.day == store.today() } ?: makeBrief(user, store)
        bytesReply(b.wav, "audio/wav")
    }
    post("api/m/voice-preview") {
        obj("url" to "api/voice/preview?voice=${str("voice") ?: "sage"}&style=${str("style") ?: "chaleureux"}&speed=${double("speed") ?: 1.0}")
    }
    get("api/voice/preview") {
        val voice = query["voice"] ?: "sage"
        val label = voiceOptions.firstOrNull { it.first == voice }?.second ?: voice
        val style = styleOptions.firstOrNull { it.first == query["style"] }?.second ?: "Chaleureux"
        bytesReply(speak("Bonjour ${user.account.name}, je suis $label, sur un ton ${style.lowercase()}.", voice + style,
            query["speed"]?.toDoubleOrNull() ?: 1.0), "audio/wav")
    }
    get("api/m/voices") {
        obj("voices" to user.voices.sortedByDescending { it.isOwner }.map { obj("id" to it.id, "name" to it.name, "isOwner" to it.isOwner, "lastHeardAt" to it.lastHeardAt) })
    }
    delete("api/m/voices/{id}") {
        if (!user.voices.removeAll { it.id == id() }) throw HttpError(404, "Voix introuvable.")
        ok()
    }
}
