package be.pellerel.moun

import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.IdlingResource
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Session
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServer

/**
 * What the job tests share: a fresh stand-in server (stubs/server) for each test, the app pointed at
 * it and signed in through Auth with consent given, and a Compose host for the screen under test.
 */
@RunWith(AndroidJUnit4::class)
abstract class JobTest {
    lateinit var server: StandInServer

    val compose = createAndroidComposeRule<ComponentActivity>()

    // The libraries' manifests are not merged here: the Compose host activity is registered by hand.
    private val host = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<android.app.Application>()
                shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
                    name = ComponentActivity::class.java.name
                    packageName = app.packageName
                })
                base.evaluate()
            }
        }
    }

    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /** Signed in unless a test says otherwise. */
    open val signedIn = true

    /** The app's requests in flight are work too: the rule waits for their answers as for a recomposition. */
    private val network = object : IdlingResource {
        override val isIdleNow get() = Api.client.dispatcher.runningCallsCount() == 0
    }

    @Before fun startServer() {
        compose.registerIdlingResource(network)
        server = StandInServer().start()
        Session.setServer(server.url)
        if (signedIn) runBlocking {
            Auth.signIn(EMAIL, PASSWORD, server.url)
            Auth.setAiConsent(true)
        }
    }

    @After fun stopServer() = server.stop()

    /** Waits for the app's network round trips to show [text]. */
    fun waitForText(text: String, substring: Boolean = true) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    companion object {
        const val EMAIL = "camille@example.org"
        const val PASSWORD = "motdepasse"
    }
}
