/*
 * Records through the real recorder UI and RecorderService under Robolectric. deliver plays the
 * system by handing each started service intent to one service controller, and pass moves the main
 * looper's clock so recorded time elapses. untilServer keeps releasing queued work with online
 * until the server's store shows the result. Each test begins with a fresh test WorkManager and a
 * cleared justUploaded. Each ends by stopping any active recording and clearing finishedSession,
 * since these objects outlive the test.
 */
package be.pellerel.moun

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import be.pellerel.moun.data.LocalPrefs
import be.pellerel.moun.recording.RecordKind
import be.pellerel.moun.recording.Recorder
import be.pellerel.moun.recording.RecorderService
import be.pellerel.moun.recording.SessionStore
import be.pellerel.moun.recording.Uploads
import java.time.Duration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.mic.ShadowMediaRecorder
import stubs.server.Recording

/** J22: recording through RecorderScreen and RecorderService, with the stand-in microphone. */
class RecorderTest : JobTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private var service: ServiceController<RecorderService>? = null

    /** Plays the system's part: hands the intents started for RecorderService to the running service. */
    private fun deliver() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // The controller is reused unless the service stopped itself; then a new one is built
            // and created. Every intent, first or later, goes through startCommand.
            val running = service?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
            service = (running ?: Robolectric.buildService(RecorderService::class.java, intent).create())
                .also { it.withIntent(intent).startCommand(0, 1) }
        }
    }

    /** Lets [seconds] pass on the app's clock. */
    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Waits, online, for the stand-in server to reach [condition]. */
    private fun untilServer(condition: () -> Boolean) = compose.waitUntil(30_000) { online(app); condition() }

    /**
     * Copied with toList inside the store's lock, so assertions read a snapshot rather than a list
     * the server may still change.
     */
    private fun recordings(): List<Recording> = synchronized(server.store) { server.store.user(EMAIL).recordings.toList() }

    private fun sessionsOnServer() = synchronized(server.store) { server.store.user(EMAIL).sessions.size }

    private fun startMeeting() {
        openRecorder()
        compose.onNodeWithText("Enregistrer la réunion").performScrollTo().performClick()
        // Without deliver the start intent would only sit in the shadow's queue of started
        // services.
        deliver()
    }

    @Before fun drivenWork() {
        testWorkManager(app)
        Uploads.justUploaded.value = null // another test class's upload would answer for this one
    }

    @After fun leaveTheRecorderIdle() {
        // Stopping also sends an intent to the service, hence deliver right after; an idle
        // recorder is left alone.
        if (Recorder.isActive) Recorder.stop(app).also { deliver() }
        Recorder.finishedSession.value = null
    }

    @Test fun meetingWithANoteIsReviewedAndSentChunkByChunk() {
        startMeeting()
        ShadowMediaRecorder.say("Il faut rappeler Paul demain pour le devis.")
        // 70 s here plus the 5 s after the note make the 75 s duration checked on the server
        // below, within half a second.
        pass(70)
        compose.onNodeWithText("Une note").performScrollTo().performTextInput("Budget validé")
        compose.onNodeWithText("Ajouter").performScrollTo().performClick()
        pass(5)
        compose.onNodeWithText("Terminer").performScrollTo().performClick()
        // The first tap brings up a second Terminer node; the last one is clicked to confirm.
        compose.onAllNodesWithText("Terminer").onLast().performClick()
        deliver()
        waitForText("Avant l'envoi")
        // Both chunks travel while the review is open.
        untilServer { synchronized(server.store) { server.store.user(EMAIL).sessions.single().chunks.size } == 2 }
        // The recorder's, over the uploads banner that offers the same.
        compose.onAllNodesWithText("Envoyer").onLast().performScrollTo().performClick()

        // openRecording is set by the app once the sent session has become a recording, so this
        // wait also covers the upload.
        untilServer { AppState.openRecording.value != null }
        val recording = recordings().single()
        // The app opens what was just sent.
        assertEquals(recording.id, AppState.openRecording.value)
        // 70 + 5 seconds passed on the looper, with a tolerance of 0.5 s.
        assertEquals(75.0, recording.durationS!!, 0.5)
        assertTrue(recording.notes.any { it.kind == "text" && it.body == "Budget validé" })
        assertEquals("Il faut rappeler Paul demain pour le devis.", recording.live.single().text)
        // Nothing of the session stays stored on the phone after the send.
        assertTrue(SessionStore.all().isEmpty())
    }

    @Test fun stopAndSendSkipsTheReview() {
        startMeeting()
        pass(3)
        compose.onNodeWithText("Arrêter et envoyer").performScrollTo().performClick()
        deliver()
        untilServer { recordings().isNotEmpty() }
        // Skipping the review leaves no finished session waiting for it.
        assertNull(Recorder.finishedSession.value)
        compose.onNodeWithText("Nouvel enregistrement").assertExists()
    }

    @Test fun micGrantedStartsOnceTheNotificationsAreAnswered() {
        val main = openRecorder()
        // startApp granted the microphone; only notifications are denied, and the test answers the
        // prompt itself through onRequestPermissionsResult.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.onNodeWithText("Enregistrer la réunion").performScrollTo().performClick()
        main.onActivity {
            val asked = shadowOf(it).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
            it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        deliver()
        // Recording still starts, with no error, when the notifications answer is a denial.
        assertNull(Recorder.lastError.value)
        assertTrue(Recorder.isActive)
    }

    @Test fun autoSendSessionIsSentOnStop() {
        // Recorder is driven directly without a screen, so the session is opened through Auth.
        signIn()
        Recorder.start(app, RecordKind.Note, autoSend = true)
        deliver()
        pass(3)
        Recorder.stop(app)
        deliver()
        assertNull(Recorder.finishedSession.value)
        untilServer { recordings().isNotEmpty() }
        assertEquals("note", recordings().single().kind)
    }

    @Test fun discardingTheReviewDeletesTheServerSession() {
        startMeeting()
        pass(3)
        // The session must exist on the server before the stop, so the discard has something to
        // delete there.
        untilServer { sessionsOnServer() == 1 }
        Recorder.stop(app)
        deliver()
        compose.onNodeWithText("Supprimer cet enregistrement").performScrollTo().performClick()
        compose.onNodeWithText("Supprimer").performClick()
        untilServer { sessionsOnServer() == 0 }
        assertTrue(SessionStore.all().isEmpty())
        assertTrue(recordings().isEmpty())
    }

    @Test fun silenceStopsAndSendsTheRecording() {
        // The account's recording settings hold from sign-in on the login screen, before Réglages is ever opened.
        synchronized(server.store) { server.store.user(EMAIL).run { prefs = JsonObject(prefs + mapOf("autoStopMinutes" to JsonPrimitive(1), "liveTranscript" to JsonPrimitive(false))) } }
        openRecorder()
        // The main screen reads them in the background as it opens.
        compose.waitUntil(10_000) { LocalPrefs.autoStopMinutes == 1 }
        compose.onNodeWithText("Enregistrer la réunion").performScrollTo().performClick()
        deliver()
        assertFalse(Recorder.liveEnabled.value)
        // No speech was fed to the microphone, so 61 s exceed the 1-minute limit and the recorder
        // stops itself.
        pass(61)
        assertFalse(Recorder.isActive)
        assertEquals("Arrêt automatique : 1 min sans parole. L'enregistrement est parti tout seul.", Recorder.stopNotice.value)
        untilServer { recordings().isNotEmpty() }
        assertNull(Recorder.finishedSession.value)
    }
}
