// Stand-in server: recording intake (whole-file upload, chunked sessions, photos) and the audio it received.
//
// Sessions: POST api/recordings/sessions (CaptureSession.openBody) → SessionOpened {id, live, event, title};
// PUT api/recordings/sessions/{sid}/chunks/{seq} (audio; X-Chunk-Duration, X-Chunk-Start) → {ok, seq, text};
// POST …/{sid}/finish (finishBody) → 409 {missing: [seq…], error} while chunks are missing, else
// {recordingId, missing: []}; GET …/{sid} → SessionState; DELETE …/{sid} → Ok.
// Chunk seqs are expected from 0 to chunkCount - 1 (from 1 to chunkCount when seq chunkCount came
// and seq 0 did not). The recording's audio is the chunks joined (one WAV when they are WAVs).
package stubs.server

import java.net.*
import java.util.Base64
import kotlinx.serialization.json.*

/** The named parts of a multipart/form-data body. */
fun multipart(contentType: String?, body: ByteArray): Map<String, ByteArray> {
    val boundary = contentType?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() } ?: return emptyMap()
    val delimiter = "--$boundary".toByteArray()
    fun find(from: Int, what: ByteArray): Int =
        (from..body.size - what.size).firstOrNull { i -> what.indices.all { body[i + it] == what[it] } } ?: -1
    val parts = HashMap<String, ByteArray>()
    var start = find(0, delimiter)
    while (start >= 0) {
        val next = find(start + delimiter.size, delimiter)
        if (next < 0) break
        val headerEnd = find(start, "\r\n\r\n".toByteArray())
        if (headerEnd in 0 until next) {
            val headers = String(body, start, headerEnd - start)
            Regex("name=\"([^\"]*)\"").find(headers)?.let { parts[it.groupValues[1]] = body.copyOfRange(headerEnd + 4, next - 2) }
        }
        start = next
    }
    return parts
}

/** The notes typed while recording (liveNotes: atS, kind, text). */
private fun liveNotes(store: Store, r: Recording, notes: List<JsonObject>) = notes.forEach { n ->
    r.notes += RecNote(store.nextId(), (n["kind"] as? JsonPrimitive)?.contentOrNull ?: "text",
        (n["text"] as? JsonPrimitive)?.contentOrNull.orEmpty(), (n["atS"] as? JsonPrimitive)?.doubleOrNull)
}

/** The confirmed event under way at [at], if any. */
private fun eventAt(u: User, at: java.time.Instant) =
    u.events.firstOrNull { it.status == "confirmed" && !it.allDay && it.startsAt.minusSeconds(600) <= at && at < eventEnd(it) }

private fun sessionState(u: User, s: UploadSession) = obj(
    "id" to s.id, "status" to s.status, "error" to s.error, "recordingId" to s.recordingId,
    "chunkCount" to maxOf(s.chunkCount, s.chunks.size), "durationS" to s.chunks.values.sumOf { it.durationS }, "title" to s.title.ifEmpty { null },
    "event" to u.events.firstOrNull { it.id == s.eventId }?.let { linkedEvent(u, it) },
    "live" to s.chunks.values.filter { it.text != null }.map { obj("seq" to it.seq, "startS" to it.startS, "endS" to it.startS + it.durationS, "text" to it.text) },
)

fun Router.intakeRoutes() {
    post("api/recordings/upload") {
        val meta = header("X-Recording")?.let { runCatching { Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(it))).jsonObject }.getOrNull() }
            ?: throw HttpError(400, "En-tête X-Recording illisible.")
        fun field(key: String) = (meta[key] as? JsonPrimitive)?.contentOrNull
        val r = Recording(store.nextId(), field("title").orEmpty(), field("kind") ?: "meeting", store.parseTime(field("recordedAt")) ?: store.now())
        r.audio = bytes
        r.audioType = header("Content-Type") ?: "application/octet-stream"
        r.fileName = header("X-Filename")?.let { URLDecoder.decode(it, "UTF-8") }
        r.source = field("source") ?: "upload"
        r.template = field("template").orEmpty().ifEmpty { "auto" }
        r.denoise = field("denoise") == "true"
        r.durationS = audioSeconds(bytes)
        hear(bytes)?.let { r.live = listOf(LiveChunk(0, 0.0, r.durationS ?: 0.0, it)) }
        liveNotes(store, r, (meta["liveNotes"] as? List<*>).orEmpty().filterIsInstance<JsonObject>())
        user.recordings += r
        analyse(user, store, r)
        obj("id" to r.id, "title" to r.title)
    }
    post("api/recordings/sessions") {
        val key = str("clientKey") ?: throw HttpError(400, "clientKey manquant.")
        val u = user
        val s = u.sessions.firstOrNull { it.clientKey == key } ?: UploadSession(store.nextId(), key, str("kind") ?: "meeting",
            str("title").orEmpty(), time("startedAt") ?: store.now()).also { s ->
            s.template = str("template").orEmpty()
            s.denoise = bool("denoise") == true
            s.eventId = int("eventId")?.also { u.event(it) } ?: eventAt(u, s.startedAt)?.id
            if (s.title.isEmpty()) s.title = u.events.firstOrNull { it.id == s.eventId }?.title.orEmpty()
            u.sessions += s
        }
        obj("id" to s.id, "live" to u.pref("liveTranscript"), "event" to u.events.firstOrNull { it.id == s.eventId }?.let { linkedEvent(u, it) },
            "title" to s.title.ifEmpty { null })
    }
    put("api/recordings/sessions/{sid}/chunks/{seq}") {
        val s = user.session(id("sid"))
        val seq = id("seq")
        val text = hear(bytes)
        s.chunks[seq] = Chunk(seq, bytes, header("X-Chunk-Duration")?.toDoubleOrNull() ?: audioSeconds(bytes) ?: 0.0,
            header("X-Chunk-Start")?.toDoubleOrNull() ?: 0.0, text)
        obj("ok" to true, "seq" to seq, "text" to text)
    }
    post("api/recordings/sessions/{sid}/finish") {
        val u = user
        val s = u.session(id("sid"))
        s.recordingId?.let { return@post obj("recordingId" to it, "missing" to emptyList<Int>()) }
        s.chunkCount = int("chunkCount") ?: s.chunks.size
        val first = if (0 !in s.chunks && s.chunkCount in s.chunks) 1 else 0
        val missing = (first until first + s.chunkCount).filter { it !in s.chunks }
        if (missing.isNotEmpty()) {
            return@post Reply(409, obj("missing" to missing, "error" to "Il manque ${missing.size} tranche(s).").toString().toByteArray())
        }
        val chunks = s.chunks.values.toList()
        val r = Recording(store.nextId(), str("title") ?: s.title, str("kind") ?: s.kind, s.startedAt)
        r.template = str("template")?.ifEmpty { null } ?: s.template.ifEmpty { "auto" }
        r.denoise = bool("denoise") ?: s.denoise
        r.audio = joinAudio(chunks.map { it.bytes })
        r.audioType = if (readWav(r.audio) != null) "audio/wav" else "audio/mp4"
        r.durationS = double("durationS")?.takeIf { it > 0 } ?: chunks.sumOf { it.durationS }
        r.eventId = s.eventId
        r.live = chunks.filter { !it.text.isNullOrBlank() }.map { LiveChunk(it.seq, it.startS, it.startS + it.durationS, it.text!!) }
        liveNotes(store, r, list("liveNotes").filterIsInstance<JsonObject>())
        u.recordings += r
        analyse(u, store, r)
        s.status = "ready"
        s.recordingId = r.id
        obj("recordingId" to r.id, "missing" to emptyList<Int>())
    }
    get("api/recordings/sessions/{sid}") { sessionState(user, user.session(id("sid"))) }
    delete("api/recordings/sessions/{sid}") { user.sessions.remove(user.session(id("sid"))); ok() }
    post("api/recordings/{id}/photo") {
        val r = user.recording(id())
        val parts = multipart(header("Content-Type"), bytes)
        val photo = parts["photo"] ?: throw HttpError(400, "Photo manquante.")
        val n = RecNote(store.nextId(), "photo", parts["body"]?.decodeToString().orEmpty(), parts["atS"]?.decodeToString()?.toDoubleOrNull())
        n.photo = photo
        n.mediaText = "Photo de ${(photo.size + 1023) / 1024} Ko" + (if (n.body.isEmpty()) "" else " : ${n.body}")
        r.notes += n
        obj("id" to n.id, "ok" to true)
    }
    get("api/recordings/{id}/audio") {
        val r = user.recording(id())
        if (r.audio.isEmpty()) throw HttpError(404, "Pas d'audio.")
        bytesReply(r.audio, r.audioType)
    }
}
