/*
 * Tests reminders through the Rappels pane of the Agenda tab, checking both the server's store and
 * the AlarmManager shadow. A new reminder with no time chosen is stored for 9:00 tomorrow and arms
 * one alarm at that instant in the store's zone, and tapping it removes both. A three-day series
 * loses one occurrence with Retirer and the rest with Toute la série. user and alarms are getters,
 * so every read sees the current store and alarm state.
 */
package be.pellerel.moun

import android.app.AlarmManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import be.pellerel.moun.ui.screens.RemindersPane
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.server.Reminder

/** J17: the reminders pane against the stand-in, and the alarms Reminders leaves on the device. */
class RemindersTest : JobTest() {
    private val user get() = server.store.user(EMAIL)
    private val alarms get() = shadowOf(ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(AlarmManager::class.java))

    private fun until(condition: () -> Boolean) =
        compose.waitUntil(10_000) { synchronized(server.store) { condition() } }

    @Test fun createListsAndArmsThenCancelDisarms() {
        startApp("Agenda")
        compose.onNodeWithText("Rappels").performClick()
        compose.onNodeWithText("Nouveau rappel").performClick()
        compose.onNode(hasSetTextAction() and hasText("Me rappeler de…")).performTextInput("Appeler le garage")
        compose.onNodeWithText("Programmer le rappel").performScrollTo().performClick()
        until { user.reminders.size == 1 }
        // The form is gone once its button disappears, before the list is checked.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Programmer le rappel")).fetchSemanticsNodes().isEmpty() }
        waitForText("Appeler le garage")
        val made = synchronized(server.store) { user.reminders.single() }
        // No time was picked in the form, so 9:00 the next day is what the pane sent.
        val nineTomorrow = LocalDate.now().plusDays(1).atTime(9, 0)
        assertEquals(nineTomorrow, made.at)
        compose.waitUntil(10_000) { alarms.scheduledAlarms.size == 1 }
        // The alarm fires at that local time converted through the store's zone into epoch
        // milliseconds.
        assertEquals(nineTomorrow.atZone(server.store.zone).toInstant().toEpochMilli(), alarms.scheduledAlarms.single().triggerAtTime)

        // For a single reminder one tap cancels it, and its alarm goes with it.
        compose.onNodeWithText("Appeler le garage").performClick()
        until { user.reminders.isEmpty() }
        compose.waitUntil(10_000) { alarms.scheduledAlarms.isEmpty() }
    }

    @Test fun seriesLosesOneOccurrenceOrAll() {
        synchronized(server.store) {
            val series = server.store.nextId()
            (1L..3L).forEach {
                // Three daily occurrences at 8:00 on the next three days, all carrying one series
                // id.
                user.reminders += Reminder(server.store.nextId(), "Vitamines", LocalDate.now().plusDays(it).atTime(8, 0), "daily", series)
            }
        }
        startApp("Agenda")
        compose.onNodeWithText("Rappels").performClick()
        waitForText("Vitamines")
        compose.onNodeWithText("Vitamines").performClick()
        compose.onNodeWithText("Retirer").performClick()
        // Retirer removes only tomorrow's occurrence, the nearest one.
        until { user.reminders.size == 2 && user.reminders.none { it.at.toLocalDate() == LocalDate.now().plusDays(1) } }
        // The day after tomorrow's occurrence is still listed, under the label the store formats
        // for it.
        waitForText(server.store.label(server.store.at(LocalDate.now().plusDays(2), 8)))
        compose.onNodeWithText("Vitamines").performClick()
        compose.onNodeWithText("Toute la série").performClick()
        until { user.reminders.isEmpty() }
    }
}
