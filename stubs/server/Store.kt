// Stand-in server state: accounts, tokens and each user's data, in memory, with one id counter for every kind of thing.
package stubs.server

import java.io.*
import java.security.*
import java.time.*
import java.time.format.*
import java.util.Locale
import kotlinx.serialization.json.*

class Account(val id: Int, var email: String, var password: String, var name: String)

class Origin(
    val recordingId: Int? = null, val recordingTitle: String? = null, val recordedAt: Instant? = null,
    val segmentOrd: Int? = null, val quote: String? = null, val startS: Double? = null,
) {
    var dismissed: Boolean? = null; var nudgedAt: Instant? = null
}

class Task(val id: Int, var title: String, val createdAt: Instant) {
    var kind = "todo"; var status = "open"; var dueAt: Instant? = null // status: open | idea | proposed | done | cancelled
    var doneAt: Instant? = null; var archivedAt: Instant? = null; var assignee: String? = null; var entityId: Int? = null
    var entityName: String? = null; var goalId: Int? = null; var areaId: Int? = null; var estimateMinutes: Int? = null
    var pinned = false; var postponeCount = 0; var followUpAt: Instant? = null; var sourceEntryId: Int? = null
    var recordingId: Int? = null; var origin: Origin? = null; var proposedAt: Instant? = null
    var suggestion: Triple<String?, String?, Instant?>? = null // kind, assignee, dueAt
    var touchedAt: Instant = createdAt
    /** Set when the review keeps the task: it leaves the stalled list for a month. */
    var keptAt: Instant? = null
}

class Event(val id: Int, var title: String, var startsAt: Instant) {
    var endsAt: Instant? = null; var allDay = false; var location: String? = null; var notes: String? = null
    var status = "confirmed"; var origin = "memory"; var dateExpression: String? = null // status: confirmed | pending | cancelled
    var entityName: String? = null; var sourceEntryId: Int? = null; var recordingId: Int? = null
}

class Goal(val id: Int, var title: String) {
    var targetValue: Double? = null; var currentValue: Double? = null; var unit: String? = null
    var dueAt: Instant? = null; var status = "active"; var areaId: Int? = null // status: active | achieved | abandoned
    var entityName: String? = null
}

class Area(val id: Int, var name: String, var description: String = "")

class Reminder(val id: Int, val text: String, val at: LocalDateTime, val repeat: String, val seriesId: Int?)

class Note(val id: Int, val text: String, val createdAt: Instant, val source: String)

class Turn(val id: Int, val role: String, val content: String, val createdAt: Instant)

class Contact(val id: Int, val name: String)

class VoiceSample(val id: Int, val name: String, val isOwner: Boolean, var lastHeardAt: Instant)

class Invite(val id: Int, val label: String?, val code: String, val createdAt: Instant, val expiresAt: Instant)

class Member(val accountId: Int, val name: String, val email: String, val joinedAt: Instant)

class Brief(val day: LocalDate, val script: String, val wav: ByteArray)

/** A note, highlight or photo on a recording. */
class RecNote(val id: Int, val kind: String, val body: String, val atS: Double?) {
    var mediaText: String? = null; var photo: ByteArray? = null
}

class Segment(val ord: Int, val startS: Double, val endS: Double, val speaker: String, val text: String)

class LiveChunk(val seq: Int, val startS: Double, val endS: Double, val text: String)

class Output(val id: Int, val kind: String, val title: String, val template: String?, val objective: String?, val createdAt: Instant) {
    var contentMd = ""; var data: JsonObject? = null
}

class Share(val id: Int, val token: String, val parts: List<String>, val expiresAt: Instant?)

class Recording(val id: Int, var title: String, var kind: String, val recordedAt: Instant) {
    var status = "ready"; var error: String? = null; var durationS: Double? = null; var source = "android"
    var starred = false; var template = "auto"; var denoise = false; var audio = ByteArray(0); var audioType = "audio/mp4"
    var fileName: String? = null; var eventId: Int? = null
    /** What was heard in the audio, and the notes typed while recording: the input of every derived text. */
    var live = listOf<LiveChunk>(); val notes = mutableListOf<RecNote>(); val speakers = linkedMapOf<String, String>()
    var segments = listOf<Segment>(); val outputs = mutableListOf<Output>(); val shares = mutableListOf<Share>()
}

class Chunk(val seq: Int, val bytes: ByteArray, val durationS: Double, val startS: Double, val text: String?)

class UploadSession(val id: Int, val clientKey: String, var kind: String, var title: String, val startedAt: Instant) {
    var template = ""; var denoise = false; var eventId: Int? = null; val chunks = sortedMapOf<Int, Chunk>()
    var status = "open"; var recordingId: Int? = null; var chunkCount = 0; var durationS = 0.0
    var error: String? = null
}

class User(val account: Account) {
    val notes = mutableListOf<Note>(); val tasks = mutableListOf<Task>(); val events = mutableListOf<Event>()
    val goals = mutableListOf<Goal>(); val areas = mutableListOf<Area>()
    val areaSuggestions = mutableListOf<Pair<String, String>>(); val reminders = mutableListOf<Reminder>()
    val turns = mutableListOf<Turn>(); val recordings = mutableListOf<Recording>()
    val sessions = mutableListOf<UploadSession>(); val contacts = mutableListOf<Contact>()
    val voices = mutableListOf<VoiceSample>(); val invites = mutableListOf<Invite>()
    val members = mutableListOf<Member>(); var teamOwner: Account? = null
    /** Pairs of task ids the user kept apart in the review. */
    val apart = mutableSetOf<Set<Int>>(); var prefs: JsonObject = defaultPreferences()
    var voice: JsonObject = defaultVoiceSettings(); var brief: Brief? = null; var aiConsent: Boolean? = null
    var consentedAt: Instant? = null; var googleLinked = false; var googleCode: String? = null
    var remindersSynced = false

    fun task(id: Int) = tasks.firstOrNull { it.id == id } ?: throw HttpError(404, "Tâche introuvable.")
    fun event(id: Int) = events.firstOrNull { it.id == id } ?: throw HttpError(404, "Événement introuvable.")
    fun goal(id: Int) = goals.firstOrNull { it.id == id } ?: throw HttpError(404, "Objectif introuvable.")
    fun area(id: Int) = areas.firstOrNull { it.id == id } ?: throw HttpError(404, "Domaine introuvable.")
    fun recording(id: Int) = recordings.firstOrNull { it.id == id } ?: throw HttpError(404, "Enregistrement introuvable.")
    fun session(id: Int) = sessions.firstOrNull { it.id == id } ?: throw HttpError(404, "Session introuvable.")
}

class Store {
    /** The server's clock; tests may replace it. */
    var clock: () -> Instant = { Instant.now() }
    val zone: ZoneId get() = ZoneId.systemDefault()
    val accounts = mutableListOf<Account>()
    val tokens = mutableMapOf<String, Account>(); val users = mutableMapOf<Int, User>()
    private var lastId = 0
    private val random = SecureRandom()

    fun now(): Instant = clock()
    fun today(): LocalDate = now().atZone(zone).toLocalDate()
    fun nextId() = ++lastId
    fun randomToken(): String = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    fun userOf(account: Account) = users.getOrPut(account.id) { User(account) }
    fun user(email: String) = userOf(accounts.first { it.email == email.lowercase() })

    fun addAccount(email: String, password: String, name: String) =
        Account(nextId(), email.trim().lowercase(), password, name).also { accounts += it }

    fun deleteAccount(account: Account) {
        accounts.remove(account)
        users.remove(account.id)
        tokens.values.removeAll { it == account }
    }

    /** Lines "e-mail<TAB>password<TAB>name"; blank lines and lines starting with # are skipped. */
    fun load(file: File) = file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach {
        val (email, password, name) = it.split('\t').map(String::trim)
        addAccount(email, password, name)
    }

    fun startOfDay(day: LocalDate): Instant = day.atStartOfDay(zone).toInstant()
    fun dayOf(instant: Instant): LocalDate = instant.atZone(zone).toLocalDate()
    fun at(day: LocalDate, hour: Int, minute: Int = 0): Instant = day.atTime(hour, minute).atZone(zone).toInstant()

    /** ISO instants, offset or local date-times (this zone), or plain dates. */
    fun parseTime(text: String?): Instant? {
        val s = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return runCatching { Instant.parse(s) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(s).atZone(zone).toInstant() }.getOrNull()
            ?: runCatching { startOfDay(LocalDate.parse(s)) }.getOrNull()
    }

    /** "lun. 3 mars", or "lun. 3 mars à 14:00" with the time. */
    fun label(instant: Instant, withTime: Boolean = false): String {
        val t = instant.atZone(zone)
        return t.format(DateTimeFormatter.ofPattern("EEE d MMMM", Locale.FRENCH)) +
            (if (withTime) " à " + t.format(DateTimeFormatter.ofPattern("HH:mm")) else "")
    }

    companion object {
        /** stubs/server/accounts.txt, looked for from the working directory upwards. */
        fun seedFile(): File {
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            while (dir != null) {
                File(dir, "stubs/server/accounts.txt").takeIf { it.exists() }?.let { return it }
                dir = dir.parentFile
            }
            throw IllegalStateException("stubs/server/accounts.txt introuvable depuis ${System.getProperty("user.dir")}")
        }
    }
}
