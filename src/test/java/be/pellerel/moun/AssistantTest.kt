package be.pellerel.moun

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Turn
import be.pellerel.moun.ui.screens.AssistantScreen
import be.pellerel.moun.ui.screens.deleteTurn
import be.pellerel.moun.ui.screens.localId
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.mic.ShadowMediaRecorder
import stubs.server.User
import stubs.server.addTask

/** J18: the assistant screen as Root shows it, against the stand-in. */
class AssistantTest : JobTest() {
    /**
     * Runs the read on the signed-in user's record while holding the store's lock, so the test
     * never sees a list that is half written.
     */
    private fun <T> user(read: User.() -> T): T = synchronized(server.store) { server.store.user(EMAIL).read() }

    @Test fun typedQuestionIsAnswered() {
        // Seeds a task so the answer has something to quote.
        synchronized(server.store) { addTask(server.store.user(EMAIL), server.store, "Appeler le plombier") }
        startApp("Demander")
        waitForText("Demande à Giny")
        compose.onNode(hasSetTextAction()).performTextInput("Et le plombier ?")
        compose.onNodeWithContentDescription("Envoyer").performClick()
        waitForText("Tâche « Appeler le plombier »")
        // Each exchange leaves exactly one user turn followed by one assistant turn on the server.
        assertEquals(listOf("user", "assistant"), user { turns.map { it.role } })
    }

    @Test fun spokenQuestionIsHeardAndAnswered() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        synchronized(server.store) { addTask(server.store.user(EMAIL), server.store, "Appeler le plombier") }
        startApp("Demander")
        waitForText("Demande à Giny")
        compose.onNodeWithContentDescription("Poser la question à voix haute").performClick()
        // Feeds the phrase to the shadow recorder; idling the main looper for two seconds and
        // advancing the clock lets the app finish listening and show the send button.
        ShadowMediaRecorder.say("Et le plombier ?")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        compose.mainClock.advanceTimeBy(500)
        compose.onNodeWithContentDescription("Envoyer la question").performClick()
        waitForText("Tâche « Appeler le plombier »")
        assertEquals(listOf("Et le plombier ?"), user { turns.filter { it.role == "user" }.map { it.content } })
    }

    /**
     * The server holds a turn whose id the screen never learned; deleteTurn, given that turn under
     * a local id, must find it on the server and delete it there without setting an error.
     */
    @Test fun turnStillUnderItsLocalIdIsFoundOnTheServerBeforeItsDelete() = runBlocking {
        signIn()
        Api.sendRaw("api/m/assistant", "POST", mapOf("message" to "Quoi de neuf ?"))
        val shown = mutableStateListOf<Turn>()
        val error = mutableStateOf<String?>(null)
        // localId derives an id from the current list, which is still empty here.
        deleteTurn(Turn(localId(shown), "user", "Quoi de neuf ?"), shown, error)
        assertNull(error.value)
        assertEquals(listOf("assistant"), user { turns.map { it.role } })
        // shown started empty and ends up holding the server's remaining turn, so the delete also
        // refills the list from the server.
        assertEquals(listOf("assistant"), shown.map { it.role })
    }
}
