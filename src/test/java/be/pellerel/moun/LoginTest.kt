/*
 * Drives the login screen from a bare launch on a paused clock. The button stays disabled while
 * only the password is filled, a wrong password shows the error text, and the right one reaches
 * the consent screen. At that point the session token must equal the single token the server's
 * store holds, and Auth must know the account's name. submit moves the clock a second before each
 * click.
 */
package be.pellerel.moun

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import be.pellerel.moun.data.Session
import org.junit.Assert.assertEquals
import org.junit.Test

/** J2: the login screen as MainActivity shows it without a session, against the stand-in. */
class LoginTest : JobTest() {

    /**
     * Moves the paused clock a second before the click, as startApp does, because autoAdvance
     * stays off for the whole test.
     */
    private fun submit() {
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Se connecter").performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test fun signsInWithTheSeededAccountAfterAWrongPassword() {
        // Cleared first because the JVM keeps Auth's state between tests, so an earlier test's
        // error cannot satisfy the wait for the error text.
        Auth.error.value = null
        compose.mainClock.autoAdvance = false
        launchMain()
        framesUntil("Se connecter")
        val (email, password) = compose.onAllNodes(hasSetTextAction()).let { it[0] to it[1] }
        password.performTextInput(PASSWORD)
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Se connecter").assertIsNotEnabled()

        // Surrounding spaces and capitals: the later submit still signs in to the seeded account
        // with this exact input.
        email.performTextInput(" Camille@Example.org ")
        password.performTextReplacement("pas-le-bon")
        submit()
        framesUntil("E-mail ou mot de passe incorrect.")

        password.performTextReplacement(PASSWORD)
        submit()
        framesUntil("Tes données et l'IA")
        // single() also fails if the wrong password or a double submit had left a second token in
        // the store.
        assertEquals(server.store.tokens.keys.single(), Session.token.value)
        assertEquals("Camille", Auth.me.value?.name)
    }
}
