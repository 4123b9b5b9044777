/*
 * Drives the weekly review screen against the server's store. One test seeds two near-duplicate
 * tasks and a task postponed three times, resolves them through the UI, and checks the stored
 * statuses and the change counter. The other test checks the summary line's wording directly.
 */
package be.pellerel.moun

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import be.pellerel.moun.ui.screens.reviewLine
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.server.Task
import stubs.server.addTask

/** J12: the weekly review as Root shows it, against the stand-in. */
class ReviewTest : JobTest() {
    /**
     * Polls for up to ten seconds, holding the same store lock the seeding takes, so task fields
     * are read while nothing else holds the store.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { synchronized(server.store) { condition() } }

    @Test fun keepingOneOfAPairMergesAndDropClosesAStalledTask() {
        lateinit var kept: Task; lateinit var twin: Task; lateinit var stalled: Task
        synchronized(server.store) {
            val user = server.store.user(EMAIL)
            kept = addTask(user, server.store, "Envoyer le devis au client Dupont")
            twin = addTask(user, server.store, "Envoyer le devis à Dupont")
            stalled = addTask(user, server.store, "Ranger le garage").apply { postponeCount = 3 }
        }
        // Read before launch: the merge and the drop together must raise the counter by exactly
        // two.
        val changes = AppState.tasksChanged.value
        startApp()
        waitForText("Une tâche traîne")
        compose.onNodeWithText("Une tâche traîne", substring = true).performScrollTo().performClick()
        // Not the task's title: the home screen under the review lists it too.
        waitForText("Garder celle-ci")

        // This is the first of the two identical buttons. The wait below expects it to keep the
        // task added first and cancel its twin.
        compose.onAllNodesWithText("Garder celle-ci")[0].performClick()
        until { twin.status == "cancelled" && kept.status == "open" }
        compose.onNodeWithText("Abandonner").performClick()
        until { stalled.status == "cancelled" }
        waitForText("Rien à revoir")
        assertEquals(changes + 2, AppState.tasksChanged.value)
    }

    @Test fun reviewLineCountsInWords() {
        assertEquals("Une tâche traîne, 2 doublons possibles", reviewLine(1, 2))
        assertEquals("", reviewLine(0, 0))
    }
}
