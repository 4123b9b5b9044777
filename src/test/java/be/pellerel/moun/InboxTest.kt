package be.pellerel.moun

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import be.pellerel.moun.data.AgendaTask
import be.pellerel.moun.data.TaskSuggestion
import be.pellerel.moun.ui.screens.InboxEdit
import be.pellerel.moun.ui.screens.inboxScreenEditOf
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.server.Task
import stubs.server.addTask

/** J11: the inbox of proposed actions, opened from the home screen, against the stand-in. */
class InboxTest : JobTest() {
    /**
     * Polls for up to 10 seconds, holding the store's lock for each check.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { synchronized(server.store) { condition() } }

    private fun proposal(title: String, minutesAgo: Long): Task = synchronized(server.store) {
        val store = server.store
        addTask(store.user(EMAIL), store, title).apply {
            status = "proposed"; assignee = "me"; proposedAt = store.now().minusSeconds(minutesAgo * 60)
            suggestion = Triple("todo", "me", null)
        }
    }

    @Test fun acceptingAnEditedProposalAndDismissingAnother() {
        val report = proposal("Envoyer le rapport", 1)
        val contract = proposal("Relire le contrat", 2)
        startApp()
        // Two proposals make the plural form of the pill.
        waitForText("2 actions à trier")
        compose.onNodeWithText("2 actions à trier").performScrollTo().performClick()
        waitForText("Moi, à faire")

        // The first card is the report, the most recent proposal, as the check on report below
        // confirms.
        compose.onAllNodesWithText("Moi, à faire")[0].performClick()
        compose.onNodeWithText("En attente de…").performClick()
        // Only the text field inside the dialog matches, not the field elsewhere on the screen.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Paul")
        compose.onNodeWithText("OK").performClick()
        waitForText("Attendu de Paul")
        compose.onAllNodesWithText("Accepter")[0].performClick()
        // Accepting sends the edit: the task opens as waiting, with the entered name as its
        // entity.
        until { report.status == "open" && report.kind == "waiting" && report.entityName == "Paul" }

        // A quick flick to the left: Robolectric draws text a pixel a letter wide, so the title is narrow.
        compose.onNodeWithText("Relire le contrat").performTouchInput { swipe(centerRight, centerRight - Offset(40f, 0f), 50) }
        // Dismissing by swipe cancels the task on the server.
        until { contract.status == "cancelled" }
        waitForText("Rien à trier")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Relire le contrat")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun editFallsBackFromTheUserEditToTheSuggestionToTheTask() {
        val task = AgendaTask(
            1, "Relancer Paul", kind = "todo", assignee = "me", entityId = 4, dueAt = "2030-01-02T09:00:00Z",
            suggestion = TaskSuggestion(kind = "waiting", assignee = "Paul"),
        )
        val edits = mutableStateMapOf<Int, InboxEdit>()
        // With no user edit, the suggestion supplies kind and assignee, and the task supplies
        // entityId and dueAt.
        assertEquals(InboxEdit("waiting", "Paul", 4, "2030-01-02T09:00:00Z"), inboxScreenEditOf(edits, task))
        edits[1] = InboxEdit("promise", "Marie", null, null)
        // A user edit wins as a whole, including its nulls over the task's entityId and dueAt.
        assertEquals(InboxEdit("promise", "Marie", null, null), inboxScreenEditOf(edits, task))
    }
}
