package be.pellerel.moun

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import be.pellerel.moun.data.HomeData
import be.pellerel.moun.data.Me
import be.pellerel.moun.ui.screens.HomeScreen
import be.pellerel.moun.ui.screens.loadHome
import be.pellerel.moun.widget.MounWidget
import java.io.File
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.mic.ShadowMediaRecorder
import stubs.server.Event
import stubs.server.Task
import stubs.server.User
import stubs.server.addTask
import stubs.server.makeBrief

/** J7–J10: the home screen as Root shows it, against the stand-in. */
class HomeTest : JobTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Runs the read or write on the signed-in user's record while holding the store's lock.
     */
    private fun <T> user(read: User.() -> T): T = synchronized(server.store) { server.store.user(EMAIL).read() }

    /**
     * Polls for up to 10 seconds, holding the store's lock for each check.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { synchronized(server.store) { condition() } }

    /**
     * Adds a task due at 18:00 on the store's today plus dayOffset, then applies setup; a negative
     * offset gives a late task.
     */
    private fun task(title: String, dayOffset: Long, setup: Task.() -> Unit = {}) = user {
        addTask(this, server.store, title).apply { dueAt = server.store.at(server.store.today().plusDays(dayOffset), 18); setup() }
    }

    private fun home() = startApp()

    @Test fun homeShowsTheDayAndItsActionsChangeIt() {
        user { events += Event(server.store.nextId(), "Point budget", server.store.at(server.store.today(), 14)) }
        val quote = task("Envoyer le devis", 0)
        val contract = task("Contrat signé", 1) { kind = "waiting"; assignee = "Paul" }
        // A proposed task is what makes the inbox pill show "one action to sort".
        task("Relire le bail", 2) { status = "proposed" }
        home()
        waitForText("Point budget")
        waitForText("Envoyer le devis")
        compose.onNodeWithText("Une action à trier").performScrollTo().performClick()
        // The pill only sets AppState.showInbox; resetting it keeps the home screen in place for
        // the rest of the test.
        assertTrue(AppState.showInbox.value)
        AppState.showInbox.value = false

        // The due-today to-do is the only toggleable node; ticking it must mark the task done on
        // the server.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        until { quote.status == "done" }
        // Relancer opens a follow-up draft quoting the waiting task; Reçu marks that task done,
        // and it then leaves the screen.
        compose.onNodeWithText("Relancer").performScrollTo().performClick()
        waitForText("je reviens vers toi au sujet de « Contrat signé »")
        compose.onNodeWithText("Fermer").performClick()
        compose.onNodeWithText("Reçu").performScrollTo().performClick()
        until { contract.status == "done" }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Contrat signé")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun loadHomeWritesTheWidgetCountsAndTheAssistantName() {
        // Two tasks due today, one two days late and one in five days, so the expected counts are
        // 2 and 1, and the five-day task counts in neither.
        task("Appeler le notaire", 0)
        task("Payer la facture", 0)
        task("Rendre le livre", -2)
        task("Réserver la salle", 5)
        val data = mutableStateOf<HomeData?>(null)
        val error = mutableStateOf<String?>(null)
        signIn()
        // loadHome is called directly; the assistant name comes from the Me passed in and ends up
        // in the widget snapshot.
        runBlocking { loadHome(app, data, error, mutableStateOf(Me(assistantName = "Léa"))) }
        val snapshot = MounWidget.snapshot()!!
        assertEquals(2, snapshot.tasksToday)
        assertEquals(1, snapshot.tasksLate)
        assertEquals("Léa", snapshot.assistantName)
    }

    @Test fun quickNoteIsFocusedOnRequestAndReachesTheServer() {
        // Set before start-up; the screen must focus the field and clear the flag.
        AppState.focusQuickNote.value = true
        home()
        compose.onNode(hasSetTextAction()).assertIsFocused()
        assertFalse(AppState.focusQuickNote.value)
        compose.onNode(hasSetTextAction()).performTextInput("Appeler Marie demain")
        compose.onNodeWithContentDescription("Enregistrer la note").performClick()
        waitForText("Note enregistrée.")
        assertEquals(listOf("Appeler Marie demain"), user { notes.map { it.text } })
        // The saved note then shows up as an action to sort.
        waitForText("Une action à trier")
    }

    @Test fun dictatedNoteIsHeardAndStored() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        home()
        compose.onNodeWithContentDescription("Dicter une note").performClick()
        ShadowMediaRecorder.say("Rappeler le garage vendredi")
        // Idling the main looper for three seconds is what makes the timer read 00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitForText("Je t'écoute · 00:03")
        compose.onNodeWithContentDescription("Terminer la dictée").performClick()
        waitForText("Note enregistrée : « Rappeler le garage vendredi »")
        // A dictated note is stored with source voice.
        assertEquals(listOf("voice"), user { notes.filter { it.text == "Rappeler le garage vendredi" }.map { it.source } })
    }

    @Test fun onboardingFirstStepFocusesTheQuickNote() {
        home()
        waitForText("Confie ta première note")
        compose.onNodeWithText("Confie ta première note").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).assertIsFocused()
    }

    @Test fun briefPillPlaysTheBriefOfTheDay() {
        // Gives every source a 1000 ms duration, so the shadow player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val brief = user { makeBrief(this, server.store) }
        // Yesterday's brief, cached by yesterday's play, is not today's.
        File(app.cacheDir, "brief-${LocalDate.now().minusDays(1)}.m4a").writeBytes(byteArrayOf(1, 2, 3))
        home()
        waitForText("Écouter le brief du jour")
        compose.onNodeWithText("Écouter le brief du jour").performClick()
        waitForText("En écoute")
        // The cached bytes equal the brief's audio, so today's file was downloaded rather than
        // yesterday's file being reused.
        assertArrayEquals(brief.wav, File(app.cacheDir, "brief-${LocalDate.now()}.m4a").readBytes())
    }
}
