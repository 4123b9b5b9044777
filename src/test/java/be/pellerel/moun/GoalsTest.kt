package be.pellerel.moun

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import be.pellerel.moun.ui.screens.GoalFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** J16: goals on the agenda's « Objectifs » view, against the stand-in (J32's switches are in SettingsTest). */
class GoalsTest : JobTest() {
    /**
     * Not locked by itself; each caller reads it inside synchronized, as until does.
     */
    private val user get() = server.store.user(EMAIL)

    /**
     * Polls for up to 10 seconds, holding the store's lock during each check.
     */
    private fun until(condition: () -> Boolean) =
        compose.waitUntil(10_000) { synchronized(server.store) { condition() } }

    @Test fun createTickStepEditThenDelete() {
        startApp("Agenda")
        compose.onNodeWithText("Objectifs").performClick()
        compose.onNodeWithText("+ Nouvel objectif").performClick()
        // The form has several text fields, so each one is matched by its label as well as by its
        // text action.
        compose.onNode(hasSetTextAction() and hasText("Le résultat visé", substring = true)).performTextInput("Dix clients signés")
        compose.onNode(hasSetTextAction() and hasText("Valeur visée")).performTextInput("10")
        compose.onNodeWithText("Enregistrer").performScrollTo().performClick()
        waitForText("0 / 10")
        // single fails if the save created no goal or more than one.
        val goal = synchronized(server.store) { user.goals.single() }
        assertEquals(10.0, goal.targetValue)

        compose.onNodeWithText("Dix clients signés").performClick()
        waitForText("Ajouter une étape")
        compose.onNode(hasSetTextAction() and hasText("Ajouter une étape")).performScrollTo().performTextInput("Appeler Julien")
        compose.onNodeWithText("Ajouter l'étape").performScrollTo().performClick()
        // Waits for the tick button, which only appears once the new step is saved.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Marquer comme faite").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Marquer comme faite").performScrollTo().performClick()
        // The step is stored as a task linked to the goal by goalId.
        until { user.tasks.single { it.goalId == goal.id }.status == "done" }
        waitForText("Faites")

        compose.onNodeWithText("Modifier").performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("Dix clients signés")).performTextReplacement("Douze clients signés")
        compose.onNodeWithText("Enregistrer").performScrollTo().performClick()
        until { user.goals.single().title == "Douze clients signés" }
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Supprimer l'objectif").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Supprimer l'objectif").performScrollTo().performClick()
        // An exact match picks the confirmation dialog's button rather than the delete icon's
        // description.
        compose.onNodeWithText("Supprimer", substring = false).performClick()
        until { user.goals.isEmpty() }
        waitForText("Aucun objectif en cours")
    }

    @Test fun formatReadsFrenchNumbers() {
        // A space groups thousands and a comma marks decimals; "1.000" reads as one thousand; two
        // commas or a blank string give null; number rounds to two decimals and groups with a
        // space.
        assertEquals(1234.5, GoalFormat.parse("1 234,5"))
        assertEquals(1000.0, GoalFormat.parse("1.000"))
        assertEquals(1.5, GoalFormat.parse("1,50"))
        assertNull(GoalFormat.parse("1,234,567"))
        assertNull(GoalFormat.parse(" "))
        assertEquals("1 234,57", GoalFormat.number(1234.567))
    }
}
