package be.pellerel.moun

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Format
import be.pellerel.moun.data.HomeData
import be.pellerel.moun.data.Session
import be.pellerel.moun.widget.EclipseArt
import be.pellerel.moun.widget.MounWidget
import be.pellerel.moun.widget.MounWidgetReceiver
import be.pellerel.moun.widget.WidgetSnapshot
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.device.Launcher
import stubs.server.ServedRelease
import stubs.server.StandInServer

/** The program as it starts: MounApp from the manifest, MainActivity and its intents, the widget. */
@RunWith(AndroidJUnit4::class)
class AppTest {
    /**
     * An empty rule owns no activity of its own; it attaches to whichever activity
     * ActivityScenario launches, so each test chooses its own intent.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh server whose store
     * holds only that test's data.
     */
    private val server = StandInServer()
    /**
     * A getter rather than a stored value, so every read fetches the application of the
     * Robolectric environment currently running.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Order matters here: Session must know the server url before any sign-in or launch sends a
     * request.
     */
    @Before fun serve() {
        server.start()
        Session.setServer(server.url)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun stop() = server.stop()

    /**
     * Signs in with the credentials shared through JobTest and grants AI consent, blocking until
     * both finish so the token is in place before launch.
     */
    private fun signIn() = runBlocking {
        Auth.signIn(JobTest.EMAIL, JobTest.PASSWORD, server.url)
        Auth.setAiConsent(true)
    }

    /**
     * setClass forces the component onto whatever intent is passed, so a bare ACTION_VIEW link or
     * a custom action still opens MainActivity.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java))

    // The login screen's endless animation keeps a running clock from ever idling: the clock is
    // driven by hand while the network answers.
    private fun waitFor(matcher: SemanticsMatcher) {
        compose.mainClock.autoAdvance = false
        // The deadline is 20 seconds of wall-clock time; once it passes, the assertion fails the
        // test and names the matcher.
        val until = System.currentTimeMillis() + 20_000
        while (compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
            assertTrue("$matcher never showed", System.currentTimeMillis() < until)
            // Each pass moves the frozen clock 100 ms and sleeps 50 ms of real time so the network
            // threads can answer.
            compose.mainClock.advanceTimeBy(100)
            Thread.sleep(50)
        }
    }

    /**
     * Matches a substring, so a label with text around it still counts.
     */
    private fun waitForText(text: String) = waitFor(hasText(text, substring = true))

    /**
     * MounApp.instance must be the Application that Robolectric built from the manifest, and its
     * start-up must already have created the three notification channels before any activity
     * exists.
     */
    @Test fun `J1 MounApp starts, then MainActivity shows the login screen`() {
        assertSame(app, MounApp.instance)
        listOf("upload", "ready", "reminders").forEach {
            assertNotNull(it, app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(it))
        }
        launch()
        waitForText("Se connecter")
    }

    /**
     * Pins these resource ids to fixed values, so adding, renaming or reordering resources in
     * these types changes them and fails here.
     */
    @Test fun `R keeps the first commit's ids`() {
        assertEquals(listOf(0x7f04002c, 0x7f04002d, 0x7f060025, 0x7f06002b, 0x7f06003f, 0x7f070000, 0x7f070004,
            0x7f0c0000, 0x7f0e0001, 0x7f0e005b, 0x7f0e0067, 0x7f0f0029, 0x7f0f002a, 0x7f0f002b, 0x7f110000, 0x7f110002),
            listOf(R.color.moun_accent, R.color.moun_bg, R.drawable.ic_shortcut_meeting, R.drawable.ic_stat_moun,
                R.drawable.wordmark, R.font.cormorant, R.font.satoshi_regular, R.mipmap.ic_launcher, R.string.app_name,
                R.string.shortcut_meeting, R.string.widget_description, R.style.Theme_Moun, R.style.Theme_Moun_Invisible,
                R.style.Theme_Moun_Translucent, R.xml.file_paths, R.xml.shortcuts))
        assertEquals("Giny", app.getString(R.string.app_name))
    }

    @Test fun `J4 a token the server no longer knows brings the login screen back`() {
        signIn()
        launch()
        waitForText("Accueil")
        synchronized(server.store) { server.store.tokens.clear() }
        compose.onNodeWithText("Agenda").performClick()
        waitForText("Session expirée, reconnecte-toi.")
        assertNull(Session.token.value)
    }

    @Test fun `J6 a newer release is offered and opens the apk`() {
        server.release = ServedRelease(23, "1.13.0", "Plus rapide.")
        signIn()
        launch()
        waitForText("Giny 1.13.0 est disponible")
        compose.onNodeWithText("Mettre à jour").performClick()
        assertEquals("${server.url}/android/moun.apk", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test fun `J25 the record link starts a recording of its kind on its event`() {
        signIn()
        // A view link whose query carries kind, event and title is turned into a start intent for
        // the recording service, with those values copied into extras.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("giny://enregistrer?kind=note&event=7&title=Point")))
        val started = shadowOf(app).nextStartedService
        assertEquals("moun.record.start", started.action)
        assertEquals("note", started.getStringExtra("kind"))
        assertEquals(7, started.getIntExtra("eventId", 0))
        assertEquals("Point", started.getStringExtra("eventTitle"))
    }

    @Test fun `J25 intents are ignored signed out, and QUICK_NOTE focuses the note field`() {
        // While signed out, the record intent leaves the login screen and starts no service; after
        // sign-in, a QUICK_NOTE intent must focus a text field.
        launch(Intent(MainActivity.ACTION_RECORD).putExtra(MainActivity.EXTRA_KIND, "meeting"))
        waitForText("Se connecter")
        assertNull(shadowOf(app).nextStartedService)
        signIn()
        launch(Intent(MainActivity.ACTION_QUICK_NOTE))
        waitFor(hasSetTextAction() and isFocused())
    }

    /** The picture that [view] shows, drawn by the app. */
    private fun image(view: View): Bitmap? = when (view) {
        is ImageView -> (view.drawable as? BitmapDrawable)?.bitmap
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { image(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Native graphics, so the widget's bitmaps are really painted and getPixel reads drawn
     * colours.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun `J26 the placed widget shows the day by size, and its record button starts a meeting through the trampoline`() {
        signIn()
        val today = LocalDate.now()
        // Builds an Instant at that hour in the device's zone, so the JSON times match what the
        // app formats locally.
        fun at(day: LocalDate, hour: Int) = day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant()
        // One event tomorrow evening, task 1 due today, task 2 two days late and task 3 undated;
        // this gives the "1 today · 1 late" line below.
        val home = Api.json.decodeFromString(HomeData.serializer(), """{
            "events":[{"id":9,"title":"Dîner chez Martin","startsAt":"${at(today.plusDays(1), 20)}"}],
            "tasks":[{"id":1,"title":"a","dueAt":"${at(today, 18)}"},{"id":2,"title":"b","dueAt":"${at(today.minusDays(2), 9)}"},
            {"id":3,"title":"c"}]}""")
        MounWidget.write(app, home, "Alfred")
        // As if written yesterday with two tasks done then: today neither the counts nor the ring show them.
        val yesterday = MounWidget.snapshot()!!.copy(doneToday = 2, doneDay = today.minusDays(1).toString())
        // Overwrites, under the key the widget reads, the snapshot that write has just stored.
        Session.prefsStore.edit().putString("widget.snapshot", Api.json.encodeToString(WidgetSnapshot.serializer(), yesterday)).commit()
        // Drawn by the app's WorkManager, this test's; one widget a JVM, as Glance keeps its sessions.
        testWorkManager(app)
        val id = Launcher.placeWidget(app, MounWidgetReceiver::class.java)
        // Three sizes of one placed widget: small square, wide, and tall.
        val (small, medium, large) = listOf(150 to 150, 320 to 150, 320 to 320).map { (w, h) -> Launcher.drawWidget(app, id, w, h) }
        // Built with the app's own Format.day so it follows the device locale, then capitalised
        // and given the event's hour.
        val next = Format.day(at(today.plusDays(1), 20)).replaceFirstChar { it.uppercase() } + ", 20:00"
        val day = listOf("Dîner chez Martin", next, "1 tâche aujourd'hui · 1 en retard", "Vocal", "Écrire")
        // The small size shows only the record prompt, the medium size shows the day, and the
        // large size shows both.
        assertEquals(listOf("Touche pour enregistrer"), Launcher.texts(small))
        assertEquals(day, Launcher.texts(medium))
        assertEquals(listOf("Touche pour enregistrer") + day, Launcher.texts(large))
        val eclipse = Launcher.buttons(small).first { it.first == "Enregistrer une réunion" }.second.let(::image)!!
        // The button art must match, pixel for pixel, a direct render with progress(0, 2),
        // consistent with yesterday's done count being dropped.
        assertTrue(eclipse.sameAs(EclipseArt.render(420, EclipseArt.progress(0, 2), 0)))
        // The tip's glow lights the dark disc just inside the ring's start.
        assertTrue(Color.red(eclipse.getPixel(223, 104)) > 60)

        // Tapping record starts the trampoline; built from that intent, the trampoline must finish
        // at once and forward ACTION_RECORD, which, once launched, starts a meeting recording.
        Launcher.tap(small, "Enregistrer une réunion")
        val trampoline = Robolectric.buildActivity(RecordTrampoline::class.java, shadowOf(app).nextStartedActivity).create().get()
        assertTrue(trampoline.isFinishing)
        val forwarded = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity.ACTION_RECORD, forwarded.action)
        launch(forwarded)
        assertEquals("meeting", shadowOf(app).nextStartedService.getStringExtra("kind"))
    }
}
