package be.pellerel.moun

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import be.pellerel.moun.data.Session
import be.pellerel.moun.ui.screens.RootScreen
import org.junit.Assert.assertEquals
import org.junit.Test

/** J2: the login screen as Root shows it without a session, against the stand-in. */
class LoginTest : JobTest() {
    override val signedIn = false

    /** The login screen's eclipse asks for frames without end, so the test clock is moved by hand. */
    private fun waitForFrames(text: String) = compose.waitUntil(10_000) {
        compose.mainClock.advanceTimeByFrame()
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun signIn() {
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Se connecter").performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test fun signsInWithTheSeededAccountAfterAWrongPassword() {
        Auth.error.value = null
        compose.mainClock.autoAdvance = false
        compose.setContent { RootScreen(onStartRecording = {}) }
        waitForFrames("Se connecter")
        val (email, password) = compose.onAllNodes(hasSetTextAction()).let { it[0] to it[1] }
        password.performTextInput(PASSWORD)
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Se connecter").assertIsNotEnabled()

        email.performTextInput(" Camille@Example.org ")
        password.performTextReplacement("pas-le-bon")
        signIn()
        waitForFrames("E-mail ou mot de passe incorrect.")

        password.performTextReplacement(PASSWORD)
        signIn()
        waitForFrames("Tes données et l'IA")
        assertEquals(server.store.tokens.keys.single(), Session.token.value)
        assertEquals("Camille", Auth.me.value?.name)
    }
}
