/*
 * Tests the upload side of the recorder against the server's store. It covers an imported file, a
 * single capture retried after a busy reply, and sessions finished through SessionUploads,
 * including a chunk the server lost and a session left by a recorder that died. wav() writes audio
 * carrying the words later found in the live transcript. Each test then polls the store, calling
 * online(app) on every check, and finally waits for the local copy to go.
 */
package be.pellerel.moun

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import be.pellerel.moun.recording.Capture
import be.pellerel.moun.recording.CaptureSession
import be.pellerel.moun.recording.CaptureStore
import be.pellerel.moun.recording.SessionStore
import be.pellerel.moun.recording.SessionUploads
import be.pellerel.moun.recording.Uploads
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.server.Recording
import stubs.server.wav

/** J20 (audio import) and J23 (the session pipeline: 409 resend, recovery) against the stand-in server. */
class UploadPipelineTest : JobTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before fun drivenWork() = testWorkManager(app)

    /** Waits, online, for the stand-in server to reach [condition]. */
    private fun untilServer(condition: () -> Boolean) = compose.waitUntil(30_000) { online(app); condition() }

    /**
     * Copied under the store's lock, so later assertions read a fixed list.
     */
    private fun recordings(): List<Recording> = synchronized(server.store) { server.store.user(EMAIL).recordings.toList() }

    /** A chunk of [seconds] in which [words] were said, written where the recorder would have put it. */
    private fun chunk(key: String, seq: Int, seconds: Double, startS: Double, words: String, uploaded: Boolean = false) =
        CaptureSession.Chunk(seq, SessionStore.chunkFile(key, seq).apply { writeBytes(wav(seconds, seq, words)) }.name, seconds, startS, uploaded)

    @Test fun importedFileIsSentWithItsMeta() {
        val file = File(app.cacheDir, "Point équipe.wav").apply { writeBytes(wav(4.0, 7, "On valide le budget du salon.")) }
        val main = openRecorder()
        compose.onNodeWithText("Importer un fichier audio").performScrollTo().performClick()
        // Answers the picker launched by the import button with the file's URI, as a document
        // picker would.
        main.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        waitForText("Avant l'envoi")
        compose.onNodeWithText("Note vocale").performScrollTo().performClick()
        compose.onNodeWithText("Envoyer").performScrollTo().performClick()

        untilServer { recordings().isNotEmpty() }
        val recording = recordings().single()
        assertEquals("Point équipe.wav", recording.fileName)
        assertEquals("note", recording.kind)
        assertEquals("upload", recording.source)
        assertEquals("On valide le budget du salon.", recording.live.single().text)
        compose.waitUntil(10_000) { CaptureStore.all().isEmpty() }
    }

    @Test fun uploadAnsweredByABusyServerIsRetried() {
        signIn()
        // The server answers one request as busy. The counter back at 0 shows that reply was
        // spent, and the upload still arrived.
        server.unavailable = 1
        CaptureStore.file("marche.wav").writeBytes(wav(3.0, 4, "Acheter des pommes."))
        // Sent without the UI; the capture's title must reach the server as given.
        Uploads.send(app, Capture("marche", "note", "marche.wav", System.currentTimeMillis(), 3.0, title = "Liste du marché"))
        untilServer { recordings().isNotEmpty() }
        assertEquals(0, server.unavailable)
        assertEquals("Liste du marché", recordings().single().title)
    }

    @Test fun chunkMissingOnTheServerIsResentAfterThe409() {
        signIn()
        val key = "lost-chunk"
        // The phone counts chunk 0 as sent, but the server lost it: finish answers 409 with it missing.
        val session = CaptureSession(
            clientKey = key, kind = "meeting", startedAt = System.currentTimeMillis(), title = "Point budget",
            chunks = listOf(chunk(key, 0, 3.0, 0.0, "Premier point.", uploaded = true), chunk(key, 1, 2.0, 3.0, "Second point.")),
            durationS = 5.0, stopped = true,
        )
        SessionStore.save(session)
        // open is run to completion before finish, so the server already knows the session when it
        // is finished.
        runBlocking { SessionUploads.open(session) }
        SessionUploads.finish(app, key)

        untilServer { recordings().isNotEmpty() }
        val recording = recordings().single()
        // Both texts in order show chunk 0 was resent and placed ahead of chunk 1.
        assertEquals(listOf("Premier point.", "Second point."), recording.live.map { it.text })
        // 5.0 is the sum 3.0 + 2.0 of the two chunks, within 0.01.
        assertEquals(5.0, recording.durationS!!, 0.01)
        compose.waitUntil(10_000) { SessionStore.get(key) == null }
    }

    @Test fun interruptedSessionIsRecoveredAndSentFromTheReview() {
        val key = "interrupted"
        SessionStore.save(CaptureSession(
            clientKey = key, kind = "meeting", startedAt = System.currentTimeMillis(),
            chunks = listOf(chunk(key, 0, 3.0, 0.0, "Avant la panne.")),
            notes = listOf(Capture.LiveNote(1.0, "Note avant l'arrêt")),
        ))
        // Written by a recorder that died before noting it in the session.
        val torn = SessionStore.chunkFile(key, 1).apply { writeBytes(ByteArray(10)) }
        // Runs before the UI opens. The torn chunk file must then be deleted, and the session
        // offered for review.
        SessionUploads.recover(app)
        openRecorder()
        waitForText("Enregistrement interrompu")
        assertFalse(torn.exists())
        // The recorder's, over the uploads banner that offers the same.
        compose.onAllNodesWithText("Envoyer").onLast().performScrollTo().performClick()

        untilServer { recordings().isNotEmpty() }
        val recording = recordings().single()
        assertTrue(recording.notes.any { it.body == "Note avant l'arrêt" })
        // Only the 3-second chunk counts; the 10-byte file was never part of the session.
        assertEquals(3.0, recording.durationS!!, 0.01)
        compose.waitUntil(10_000) { SessionStore.get(key) == null }
    }
}
