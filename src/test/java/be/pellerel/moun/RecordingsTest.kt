/*
 * Tests the recordings list by seeding recordings into the server's store before startApp. It then
 * searches, pages and retries a failed upload through the screen. titles reads the store's view of
 * the list under its lock. The upload test runs a test WorkManager that does nothing until online
 * releases its queued work, so the failure and the retry happen only when the test allows.
 */
package be.pellerel.moun

import android.app.Application
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import be.pellerel.moun.data.Session
import be.pellerel.moun.recording.Capture
import be.pellerel.moun.recording.CaptureStore
import be.pellerel.moun.recording.Uploads
import be.pellerel.moun.ui.screens.RecordingsScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.server.Recording
import stubs.server.wav

/** J19: the recordings list as Root shows it, against the stand-in. */
class RecordingsTest : JobTest() {
    private fun titles() = synchronized(server.store) { server.store.user(EMAIL).recordings.map { it.title } }

    @Test fun searchNarrowsTheListAndOpensARecording() {
        synchronized(server.store) {
            val user = server.store.user(EMAIL)
            // Both recordings share the store's current time; Point budget is added first and so
            // comes first in the store's list.
            listOf("Point budget", "Réunion d'équipe").forEach { user.recordings += Recording(server.store.nextId(), it, "meeting", server.store.now()) }
        }
        val main = startApp("Enregistrements")
        waitForText("Réunion d'équipe")
        compose.onNode(hasSetTextAction()).performTextInput("budget")
        // Typing alone does not search; the IME action submits it.
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Réunion d'équipe").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Point budget").performClick()
        // first() in the store is Point budget, added first above.
        assertEquals(synchronized(server.store) { server.store.user(EMAIL).recordings.first().id }, AppState.openRecording.value)
        // Another tab over the open recording: back returns home.
        compose.onNode(hasText("Agenda") and isSelectable()).performClick()
        compose.waitForIdle()
        // Back is pressed with Agenda shown over an open recording, and the app lands on Home
        // rather than on the recording.
        main.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertEquals(AppState.Tab.Home, AppState.tab.value)
        AppState.openRecording.value = null
    }

    @Test fun nextPageFollowsTheSearchShownNotTheOneBeingTyped() {
        synchronized(server.store) {
            val user = server.store.user(EMAIL)
            (1..25).forEach { user.recordings += Recording(server.store.nextId(), "Point %02d".format(it), "meeting", server.store.now().minusSeconds(it * 60L)) }
        }
        startApp("Enregistrements")
        waitForText("Point 01")
        // Typed but not submitted: the list still shows the unfiltered search, and the next page
        // must follow that one, so Point 25 still arrives.
        compose.onNode(hasSetTextAction()).performTextInput("budget")
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Point 20"))
        // performScrollToNode throws while Point 25 is not loaded yet, so runCatching lets the
        // wait retry until the next page is in.
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Point 25")) }.isSuccess }
    }

    @Test fun failedUploadShowsInTheBannerAndRetrySendsIt() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        testWorkManager(app)
        // Without consent the upload worker refuses the file, which stays on the phone.
        Session.setAiConsent(false)
        CaptureStore.file("marche.wav").writeBytes(wav(3.0, 4, "Acheter des pommes."))
        Uploads.send(app, Capture("marche", "note", "marche.wav", System.currentTimeMillis(), 3.0, title = "Liste du marché"))
        // online releases the queued worker until the job shows as Failed.
        compose.waitUntil(30_000) { online(app); Uploads.jobs.value.any { it.state == Uploads.JobState.Failed } }
        // Consent is given on the way in; the refused file waits in the banner.
        startApp("Enregistrements")
        waitForText("Non envoyé")
        waitForText("L'enregistrement reste sur le téléphone.")

        // The retry runs with consent now given and sends the same capture, which reaches the
        // store under its title.
        compose.onNodeWithText("Réessayer").performClick()
        compose.waitUntil(30_000) { online(app); "Liste du marché" in titles() }
    }
}
