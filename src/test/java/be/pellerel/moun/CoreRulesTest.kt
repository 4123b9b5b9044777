/*
 * Checks, without any server, the pure rules that the upload and settings code depend on. These
 * are the base64 metadata header of a capture, the content type by file extension, the open and
 * finish bodies of a chunked session, the shapes of the auto-split setting, and the mapping from
 * error to message. It also checks the file-backed SessionStore and CaptureStore, which are first
 * initialised with the Robolectric application. Expected JSON is compared as strings, so key order
 * and the choice between an absent key and null both matter.
 */
package be.pellerel.moun

import android.app.Application
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Preferences
import be.pellerel.moun.recording.Capture
import be.pellerel.moun.recording.CaptureSession
import be.pellerel.moun.recording.CaptureStore
import be.pellerel.moun.recording.SessionStore
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the upload and settings rest on: request bodies, headers, errors and the local stores. */
@RunWith(AndroidJUnit4::class)
class CoreRulesTest {
    /**
     * Fixed epoch milliseconds, so the recordedAt and startedAt strings in the expected JSON never
     * change.
     */
    private val started = 1_700_000_000_000L

    @Test fun metaHeaderIsUrlSafeJsonOfTheCapture() {
        val note = Capture("a", "note", "a.m4a", started, 12.0, notes = listOf(Capture.LiveNote(3.0), Capture.LiveNote(5.0, "devis", "highlight")))
        // The header is URL-safe base64 of JSON; decoding and reparsing it lets the test compare
        // content.
        val meta = Api.json.parseToJsonElement(String(Base64.decode(note.metaHeader(), Base64.URL_SAFE)))
        // A capture made in the app: source android and diarize false; the note without text loses
        // its text key and takes kind text.
        assertEquals(
            """{"kind":"note","source":"android","recordedAt":"2023-11-14T22:13:20Z","template":"","denoise":false,"diarize":false,""" +
                """"liveNotes":[{"atS":3.0,"kind":"text"},{"atS":5.0,"kind":"highlight","text":"devis"}]}""",
            meta.toString(),
        )
        // Setting sourceName makes the capture an import: source becomes upload, diarize turns
        // true for a meeting, and the title is added at the end.
        val imported = Api.json.parseToJsonElement(String(Base64.decode(
            note.copy(kind = "meeting", sourceName = "rdv.mp3", title = "Rdv").metaHeader(), Base64.URL_SAFE)))
        assertEquals(
            """{"kind":"meeting","source":"upload","recordedAt":"2023-11-14T22:13:20Z","template":"","denoise":false,"diarize":true,""" +
                """"liveNotes":[{"atS":3.0,"kind":"text"},{"atS":5.0,"kind":"highlight","text":"devis"}],"title":"Rdv"}""",
            imported.toString(),
        )
    }

    @Test fun contentTypeFollowsTheExtensionWhateverItsCase() {
        // The extension is matched regardless of case; a name with no extension falls back to
        // audio/mp4.
        assertEquals("video/quicktime", Capture.contentType("Clip.MOV"))
        assertEquals("audio/ogg", Capture.contentType("a.opus"))
        assertEquals("audio/mp4", Capture.contentType("sans-extension"))
    }

    @Test fun sessionBodiesDifferForNotesAndMeetings() {
        val meeting = CaptureSession("k", kind = "meeting", startedAt = started, template = "comite", eventId = 7,
            chunks = listOf(CaptureSession.Chunk(0, "k-00000.m4a", 30.0, 0.0)), durationS = 30.0, notes = listOf(Capture.LiveNote(2.0, "")))
        // A meeting writes language and folderId as null and includes eventId; mime closes the
        // body.
        assertEquals(
            """{"clientKey":"k","kind":"meeting","template":"comite","source":"android","denoise":false,"trimSilence":false,"diarize":true,""" +
                """"language":null,"folderId":null,"startedAt":"2023-11-14T22:13:20Z","eventId":7,"mime":"audio/mp4"}""",
            Api.toJson(meeting.openBody()).toString(),
        )
        val note = meeting.copy(kind = "note", title = "Idée", eventId = null)
        // For a note, title comes right after kind, diarize is false, and eventId is absent
        // altogether rather than null.
        assertEquals(
            """{"clientKey":"k","kind":"note","title":"Idée","template":"","source":"android","denoise":false,"trimSilence":false,"diarize":false,""" +
                """"language":null,"folderId":null,"startedAt":"2023-11-14T22:13:20Z","mime":"audio/mp4"}""",
            Api.toJson(note.openBody()).toString(),
        )
        // chunkCount comes from the chunk list, and the live note with empty text is written with
        // kind text and no text key.
        assertEquals(
            """{"chunkCount":1,"durationS":30.0,"liveNotes":[{"atS":2.0,"kind":"text"}],"title":"Idée","template":"","kind":"note","denoise":false}""",
            Api.toJson(note.finishBody()).toString(),
        )
    }

    @Test fun autoSplitReadsItsThreeShapes() {
        // An object gives its gapMinutes or 5; false gives 0; true gives 5; a number gives itself;
        // and null gives 5.
        fun minutes(value: kotlinx.serialization.json.JsonElement?) = Preferences(autoSplit = value).getAutoSplitMinutes()
        assertEquals(10, minutes(buildJsonObject { put("gapMinutes", 10) }))
        assertEquals(5, minutes(buildJsonObject { }))
        assertEquals(0, minutes(JsonPrimitive(false)))
        assertEquals(5, minutes(JsonPrimitive(true)))
        assertEquals(3, minutes(JsonPrimitive(3)))
        assertEquals(5, minutes(null))
    }

    @Test fun errorsReadTheBodyThenTheStatus() {
        // The body's error field wins over message, and message is used alone when error is
        // missing; a body that is not JSON falls back on the status; 401 and 429 get fixed texts
        // even when a body is present.
        assertEquals("x", Api.errorOf(500, """{"error":"x","message":"y"}"""))
        assertEquals("y", Api.errorOf(400, """{"message":"y"}"""))
        assertEquals("Erreur serveur (502).", Api.errorOf(502, "oops"))
        assertEquals("Identifiants incorrects ou session expirée.", Api.errorOf(401, null))
        assertEquals("Trop de tentatives, réessaie dans une minute.", Api.errorOf(429, """{"error":"x"}"""))
        // toJson writes non-string keys as strings, keeps nulls inside lists, nests maps, and
        // writes an enum by its name.
        assertEquals("""{"1":["a",null],"b":{"c":true},"d":"D"}""",
            Api.toJson(mapOf(1 to listOf("a", null), "b" to mapOf("c" to true), "d" to Day.D)).toString())
    }

    private enum class Day { D }

    @Test fun storesKeepWhatTheyAreGivenAcrossReads() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Both stores must be initialised before any save or read.
        SessionStore.init(app)
        CaptureStore.init(app)
        // Stopped, as the app's start-up recovery (running meanwhile) leaves it.
        val session = CaptureSession("s1", kind = "note", startedAt = started, stopped = true,
            chunks = listOf(CaptureSession.Chunk(7, "s1-00007.m4a", 1.0, 0.0)))
        SessionStore.save(session)
        // The chunk index is zero-padded to five digits: chunk 7 of s1 gives s1-00007.m4a.
        SessionStore.chunkFile("s1", 7).writeText("audio")
        assertEquals("s1-00007.m4a", SessionStore.chunkFile("s1", 7).name)
        // update returns the changed copy, and get reads back exactly that copy.
        assertEquals(4, SessionStore.update("s1") { it.copy(sessionId = 4) }?.sessionId)
        assertEquals(session.copy(sessionId = 4), SessionStore.get("s1"))
        // A stopped session is still listed as pending.
        assertEquals(listOf("s1"), SessionStore.pending().map { it.clientKey })
        SessionStore.delete("s1")
        assertNull(SessionStore.get("s1"))
        // delete also removes the session's chunk files.
        assertFalse(SessionStore.chunkFile("s1", 7).exists())

        val first = Capture("c", "note", "c.m4a", started, 1.0)
        CaptureStore.save(first)
        CaptureStore.save(Capture("d", "meeting", "d.m4a", started, 2.0))
        // Saving an existing id replaces it in place: all lists d before c, and the renamed c
        // keeps its position.
        CaptureStore.save(first.copy(title = "Renommée"))
        assertEquals(listOf("d", "c"), CaptureStore.all().map { it.id })
        assertEquals("Renommée", CaptureStore.get("c")?.title)
        CaptureStore.delete(first)
        assertEquals(listOf("d"), CaptureStore.all().map { it.id })
    }
}
