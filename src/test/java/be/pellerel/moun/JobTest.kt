package be.pellerel.moun

import android.Manifest
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.IdlingResource
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Session
import be.pellerel.moun.recording.Recorder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServer

/**
 * What the job tests share: a fresh stand-in server (stubs/server) for each test, the app pointed at
 * it, and the whole app started from MainActivity ([startApp]); a test of what runs without a screen
 * opens its session through Auth ([signIn]).
 */
@RunWith(AndroidJUnit4::class)
abstract class JobTest {
    lateinit var server: StandInServer

    @get:Rule val compose = createEmptyComposeRule()

    /** Signed out, as the app first opens, unless a test says otherwise. */
    open val signedIn = false

    /**
     * The app's requests to this test's server are work too: the rule waits for their answers as for a
     * recomposition (a worker left by an earlier test may still call its stopped server).
     */
    private val network = object : IdlingResource {
        override val isIdleNow get() = Api.client.dispatcher.runningCalls().none { it.request().url.toString().startsWith(server.url) }
    }

    @Before fun startServer() {
        // A new process would start with these as declared; the JVM keeps the last test's.
        AppState.run {
            tab.value = AppState.Tab.Home; openRecording.value = null; openAt.value = null; eventToOpen.value = null
            showRecorder.value = false; autoStart.value = false; showInbox.value = false; showReview.value = false
            focusQuickNote.value = false; tasksFilter.value = null
        }
        Recorder.setPendingEvent(null)
        server = StandInServer().start()
        Session.setServer(server.url)
        compose.registerIdlingResource(network)
        if (signedIn) signIn()
    }

    /** Opens a session through Auth, consent given, as the login and consent screens end. */
    fun signIn() = runBlocking {
        Auth.signIn(EMAIL, PASSWORD, server.url)
        Auth.setAiConsent(true)
    }

    @After fun stopServer() {
        started?.close()
        server.stop()
    }

    private var started: ActivityScenario<MainActivity>? = null

    /** Launches MainActivity as it opens from the launcher; it is closed after the test. */
    fun launchMain(): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)).also { started = it }

    /**
     * Starts the app as its user does, signed out: MainActivity shows the login
     * screen, the stand-in's account signs in there and gives its consent, then [tab] is tapped in
     * the bottom bar.
     */
    fun startApp(tab: String = "Accueil"): ActivityScenario<MainActivity> {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val main = launchMain()
        compose.mainClock.autoAdvance = false
        framesUntil("Se connecter")
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(EMAIL)
        fields[1].performTextInput(PASSWORD)
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Se connecter").performSemanticsAction(SemanticsActions.OnClick)
        framesUntil("J'accepte")
        compose.mainClock.autoAdvance = true
        compose.onNodeWithText("J'accepte").performScrollTo().performClick()
        waitForText("Accueil")
        compose.onNode(hasText(tab) and isSelectable()).performClick()
        // What starting opened (MainActivity itself) is not the test's to read.
        while (shadowOf(app).nextStartedActivity != null) continue
        return main
    }

    /** Starts the app and opens the recorder with the orb of the recordings tab. */
    fun openRecorder() = startApp("Enregistrements").also {
        compose.onNodeWithContentDescription("Enregistrer").performClick()
    }

    /** The login screen's eclipse asks for frames without end, so the clock is moved by hand until [text] shows. */
    fun framesUntil(text: String) = compose.waitUntil(10_000) {
        compose.mainClock.advanceTimeByFrame()
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for the app's network round trips to show [text]. */
    fun waitForText(text: String, substring: Boolean = true) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    companion object {
        const val EMAIL = "camille@example.org"
        const val PASSWORD = "motdepasse"
    }
}
