package be.pellerel.moun

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import be.pellerel.moun.data.Session
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test

/** J3 and J34: the consent screen and the AI data sheet as MainActivity shows them, against the stand-in. */
class AiConsentTest : JobTest() {
    override val signedIn = true
    private fun consentOnServer() = synchronized(server.store) { server.store.user(EMAIL).aiConsent }

    private fun showConsentScreen() {
        runBlocking { Auth.setAiConsent(false) }
        launchMain()
        waitForText("Reconnaissance vocale")
    }

    @Test fun acceptRecordsConsentAndOpensTheApp() {
        showConsentScreen()
        compose.onNodeWithText("J'accepte").performScrollTo().performClick()
        compose.waitUntil(10_000) { Session.aiConsent.value && consentOnServer() == true }
        waitForText("Demander")
    }

    @Test fun declineSignsOut() {
        showConsentScreen()
        compose.onNodeWithText("Je n'accepte pas et me déconnecte").performScrollTo().performClick()
        // Not the login screen's nodes: its eclipse never lets Compose idle (LoginTest moves its frames).
        compose.waitUntil(10_000) { Session.token.value == null }
        assertTrue(synchronized(server.store) { server.store.tokens.isEmpty() })
    }

    @Test fun dataSheetShowsTheProvidersAndRevokes() {
        launchMain()
        compose.onNode(hasText("Réglages") and isSelectable()).performClick()
        // The row's own action: the row ends at the list's bottom edge, just above the bottom bar.
        compose.onNodeWithText("Données et IA").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitForText("Modèle de langue")
        compose.onNodeWithText("Retirer mon accord").performScrollTo().performClick()
        compose.onNode(hasText("Retirer") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(10_000) { !Session.aiConsent.value && consentOnServer() == false }
    }
}
