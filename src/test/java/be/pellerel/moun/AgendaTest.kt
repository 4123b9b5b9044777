/*
 * UI tests of the agenda screen against a test server whose store the tests read and write
 * directly. Every access to server.store is synchronized because the server changes it on another
 * thread, and until polls that store under the same lock. Each test starts the app, acts through
 * Compose semantics (text, content descriptions, toggles, swipes) and waits for the server side or
 * the screen to reflect the action. The last test drives AgendaStore directly to check that it
 * loads ranges far apart.
 */
package be.pellerel.moun

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import be.pellerel.moun.data.Format
import be.pellerel.moun.recording.RecordKind
import be.pellerel.moun.recording.Recorder
import be.pellerel.moun.ui.screens.AgendaScreen
import be.pellerel.moun.ui.screens.AgendaStore
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import stubs.server.Area
import stubs.server.Event
import stubs.server.Task

/** J13 calendar, J14 events and J15 tasks on the agenda screen, against the stand-in. */
@Config(qualifiers = "w411dp-h891dp")
class AgendaTest : JobTest() {
    /**
     * A getter, so each read looks the user up again in the current store.
     */
    private val user get() = server.store.user(EMAIL)
    private val today = LocalDate.now()

    /**
     * Polls for up to 10 seconds, holding the store's lock so the condition sees a consistent
     * state.
     */
    private fun until(condition: () -> Boolean) =
        compose.waitUntil(10_000) { synchronized(server.store) { condition() } }

    private fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Top edge of the first node with this text, in root coordinates, used to compare vertical
     * positions.
     */
    private fun top(text: String) = compose.onAllNodesWithText(text).onFirst().fetchSemanticsNode().boundsInRoot.top

    @Test fun calendarPlacesEventsAndTasksOnTheirDays() {
        val s = server.store
        val (event, task) = synchronized(s) {
            // Today's 10:00 event and a task due tomorrow at 9:00, so each must land in a
            // different day row.
            Event(s.nextId(), "Réunion budget", s.at(today, 10)).also { user.events += it } to Task(s.nextId(), "Appeler le notaire", s.now()).also { it.dueAt = s.at(today.plusDays(1), 9); user.tasks += it }
        }
        startApp("Agenda")
        waitForText("Réunion budget")
        // Planning: each item sits in its day's row, between that day's badge and the next day's.
        val (d0, d1, d2) = (0L..2L).map { top(Format.weekdayShort(today.plusDays(it))) }
        assertTrue(top("Réunion budget") in d0..<d1)
        assertTrue(top("Appeler le notaire") in d1..<d2)
        // The toggleable node next to the task's title is its checkbox; ticking it must mark the
        // task done on the server.
        compose.onNode(isToggleable() and hasAnySibling(hasText("Appeler le notaire"))).performClick()
        until { task.status == "done" }

        // Day view shows today, so only the event appears; Suivant moves to tomorrow, where only
        // the task appears.
        compose.onNodeWithContentDescription("Jour").performClick()
        waitForText("Réunion budget")
        assertTrue(compose.onAllNodesWithText("Appeler le notaire").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithContentDescription("Suivant").performClick()
        waitForText("Appeler le notaire")
        assertTrue(compose.onAllNodesWithText("Réunion budget").fetchSemanticsNodes().isEmpty())

        // Month: a cell counts what it does not show, the events beyond two and the tasks: tomorrow's
        // task, none of today's one event.
        compose.onNodeWithContentDescription("Mois").performClick()
        compose.onNodeWithText("Aujourd'hui").performClick()
        waitForText("Réunion budget")
        assertEquals(1, compose.onAllNodesWithText("+1").fetchSemanticsNodes().size)
        compose.onNodeWithContentDescription("Planning").performClick()

        // Opened from elsewhere, the event shows its detail; recording it arms the recorder.
        compose.runOnIdle { AppState.openEvent(event.id) }
        compose.onNodeWithText("Enregistrer ce rendez-vous").performScrollTo().performClick()
        assertTrue(AppState.showRecorder.value && AppState.recordKind.value == RecordKind.Meeting)
        assertEquals(event.id, Recorder.pendingEvent()?.first)
    }

    @Test fun eventIsCreatedEditedThenCancelled() {
        startApp("Agenda")
        compose.onNodeWithContentDescription("Nouvel événement").performClick()
        compose.onNode(hasSetTextAction() and hasText("Titre")).performTextInput("Point équipe")
        compose.onNode(hasSetTextAction() and hasText("Lieu")).performTextInput("Salle 2")
        compose.onNodeWithText("Enregistrer").performScrollTo().performClick()
        until { user.events.any { it.title == "Point équipe" } }
        val event = synchronized(server.store) { user.events.single() }
        // No start was entered, so the new event gets today at 9:00.
        assertEquals(server.store.at(today, 9), event.startsAt)
        assertEquals("Salle 2", event.location)

        gone("Nouvel événement")
        waitForText("Point équipe")
        compose.onNodeWithText("Point équipe").performClick()
        compose.onNodeWithText("Modifier").performScrollTo().performClick()
        // The title field is first found by its current text to clear it, then found again by its
        // Titre label to type.
        compose.onNode(hasSetTextAction() and hasText("Point équipe")).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText("Titre")).performTextInput("Point équipe élargi")
        compose.onNodeWithText("Enregistrer").performScrollTo().performClick()
        until { event.title == "Point équipe élargi" }

        gone("Modifier l'événement")
        waitForText("Point équipe élargi")
        compose.onNodeWithText("Point équipe élargi").performClick()
        compose.onNodeWithText("Annuler l'événement").performScrollTo().performClick()
        // The second click hits the confirmation's own button, which is the last node with that
        // text.
        compose.onAllNodesWithText("Annuler l'événement").onLast().performClick()
        until { event.status == "cancelled" }
        gone("Point équipe élargi")
    }

    @Test fun taskIsCreatedPostponedMovedAndMadeAGoal() {
        val s = server.store
        val (home, work) = synchronized(s) {
            listOf(Area(s.nextId(), "Maison"), Area(s.nextId(), "Travail")).also { user.areas += it }
        }
        startApp("Agenda")
        compose.runOnIdle { AppState.openTasks("all") }
        compose.onNodeWithContentDescription("Nouvelle tâche").performClick()
        compose.onNode(hasSetTextAction() and hasText("Titre")).performTextInput("Réserver la salle")
        compose.onNodeWithText("Échéance").performClick()
        compose.onNodeWithText("Automatique").performScrollTo().performClick()
        compose.onAllNodesWithText("Maison").onLast().performClick()
        compose.onNodeWithText("Enregistrer").performScrollTo().performClick()
        until { user.tasks.any { it.title == "Réserver la salle" } }
        val task = synchronized(s) { user.tasks.single() }
        // The Automatique due date resolves to tomorrow at 9:00.
        assertEquals(s.at(today.plusDays(1), 9), task.dueAt)
        assertEquals(home.id, task.areaId)

        // The task falls behind; a swipe to the right puts it on tomorrow 9:00.
        synchronized(s) { task.dueAt = s.at(today.minusDays(2), 9) }
        AppState.tasksDidChange()
        waitForText("EN RETARD")
        compose.onNodeWithText("Réserver la salle").performTouchInput { swipeRight(startX = 0f, endX = 900f) }
        until { task.dueAt == s.at(today.plusDays(1), 9) }
        waitForText("Demain 09:00")

        // This is the row's three-dot button, which opens the move menu like a long press does.
        compose.onNodeWithContentDescription("Plus d'actions").performClick()
        compose.onAllNodesWithText("Travail").onLast().performClick()
        until { task.areaId == work.id }
        // The area shows up in the row's details, after the " · " separator from the date.
        waitForText("· Travail")

        compose.onAllNodesWithText("Réserver la salle").onFirst().performClick()
        compose.onNodeWithText("En faire un objectif").performScrollTo().performClick()
        // The goal must exist on the server with the task's title and be linked to the task.
        until { task.goalId != null && user.goal(task.goalId!!).title == "Réserver la salle" }
    }

    @Test fun storeFetchesAPeriodFarFromTheLoadedWindow() = runBlocking {
        signIn()
        val s = server.store
        synchronized(s) {
            user.events += Event(s.nextId(), "Proche", s.at(today.plusDays(20), 10))
            user.events += Event(s.nextId(), "Lointain", s.at(today.plusDays(95), 10))
        }
        val store = AgendaStore()
        // Only days 0 to 7 are requested, yet the day-20 event is expected, so the first load
        // covers more than the requested range; day 95 appears only after the second ensure.
        store.ensure(today, today.plusDays(7))
        assertEquals(listOf("Proche"), store.eventsOn(today.plusDays(20)).map { it.title })
        store.ensure(today.plusDays(90), today.plusDays(100))
        assertEquals(listOf("Lointain"), store.eventsOn(today.plusDays(95)).map { it.title })
    }
}
