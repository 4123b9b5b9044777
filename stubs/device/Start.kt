// Stand-in for a device (not a test of the app): the README's start command runs the app here the
// way its host does, under Robolectric — the manifest's MounApp, then MainActivity with an optional
// intent — against the stand-in server (and the stand-in microphone), then prints the texts on
// screen and writes a screenshot to target/start-screen.png.
package stubs.device

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import be.pellerel.moun.MainActivity
import be.pellerel.moun.data.Session
import be.pellerel.moun.widget.MounWidgetReceiver
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import be.pellerel.moun.recording.RecorderService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.StandInServer

/**
 * System properties: start.intent (an action such as be.pellerel.moun.QUICK_NOTE, or a link such as
 * giny://enregistrer?kind=note), start.extras (k=v,k=v as strings), start.signIn (true: signs in
 * through the login screen with the stand-in's seeded account and accepts on the consent screen),
 * start.seconds (how long the app runs before the texts are read; 5 by default), start.widget (true: then
 * places the widget on the home screen stand-in, prints what it shows and writes target/start-widget.png).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp")
class Start {
    private val server = StandInServer()

    // The server starts and the setting points at it before the activity is launched.
    private val serve = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                server.start()
                Session.setServer(server.url)
                try { base.evaluate() } finally { server.stop() }
            }
        }
    }

    private val compose = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(launchIntent())) { rule ->
        var activity: MainActivity? = null
        rule.scenario.onActivity { activity = it }
        activity!!
    }

    @get:Rule val rules: RuleChain = RuleChain.outerRule(serve).around(compose)

    @Test fun run() {
        // The screens' endless animations would keep Compose from ever being idle on a running clock.
        compose.mainClock.autoAdvance = false
        if (System.getProperty("start.signIn") == "true") signIn()
        val seconds = System.getProperty("start.seconds")?.toLongOrNull() ?: 5
        val until = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < until) {
            compose.mainClock.advanceTimeBy(200)
            deliverServices()
            Thread.sleep(100)
        }
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("== Giny à l'écran (${server.url}) ==")
        texts.forEach { println(it) }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        println("== Capture : ${writePng(bitmap, System.getProperty("start.screenshot") ?: "target/start-screen.png")} ==")
        if (System.getProperty("start.widget") == "true") widget()
    }

    /** Places the widget on the home screen stand-in, prints what it shows at each size and writes its picture. */
    private fun widget() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val id = Launcher.placeWidget(app, MounWidgetReceiver::class.java)
        val views = listOf(150 to 150, 320 to 150, 320 to 320).map { (w, h) ->
            Launcher.drawWidget(app, id, w, h).also { view ->
                println("== Widget ${w}×$h dp ==")
                Launcher.texts(view).forEach { println(it) }
                Launcher.buttons(view).forEach { (label, button) ->
                    val sent = Launcher.sentIntent(button)
                    println("[$label] → ${sent.component?.shortClassName} ${sent.action.orEmpty()}")
                }
            }
        }
        val gap = 24
        val bitmap = Bitmap.createBitmap(views.sumOf { it.width + gap } + gap, views.maxOf { it.height } + 2 * gap, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.rgb(60, 72, 88)) }
        views.fold(gap) { x, view ->
            canvas.save(); canvas.translate(x.toFloat(), gap.toFloat()); view.draw(canvas); canvas.restore()
            x + view.width + gap
        }
        println("== Widget : ${writePng(bitmap, "target/start-widget.png")} ==")
    }

    /** Writes [bitmap] as a PNG at [path]; returns the file's absolute path. */
    private fun writePng(bitmap: Bitmap, path: String): String {
        val file = File(path)
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }

    private fun signIn() {
        val account = server.store.let { synchronized(it) { File(System.getProperty("user.dir"), "stubs/server/accounts.txt") } }
            .readLines().first { it.isNotBlank() && !it.startsWith("#") }.split('\t')
        compose.onNode(hasSetTextAction() and hasText("E-mail")).performTextInput(account[0])
        compose.onNode(hasSetTextAction() and hasText("Mot de passe")).performTextInput(account[1])
        compose.onNode(hasText("Se connecter")).performClick()
        val until = System.currentTimeMillis() + 15_000
        while (compose.onAllNodes(hasText("J'accepte")).fetchSemanticsNodes().isEmpty() && System.currentTimeMillis() < until) {
            compose.mainClock.advanceTimeBy(200)
            Thread.sleep(100)
        }
        // Below the fold: the click is the button's own action, as a scroll would wait on frames.
        compose.onNode(hasText("J'accepte")).performSemanticsAction(SemanticsActions.OnClick)
    }

    private var service: ServiceController<RecorderService>? = null

    // As the system would: the commands sent to RecorderService run in one live service.
    private fun deliverServices() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != RecorderService::class.java.name) continue
            val running = service?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
            service = (running ?: Robolectric.buildService(RecorderService::class.java, intent).create())
                .also { it.withIntent(intent).startCommand(0, 1) }
        }
    }

    private fun launchIntent(): Intent {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val intent = Intent(context, MainActivity::class.java)
        val target = System.getProperty("start.intent")?.takeIf { it.isNotBlank() }
        when {
            target == null -> intent.setAction(Intent.ACTION_MAIN)
            target.contains("://") -> intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(target))
            else -> intent.setAction(target)
        }
        System.getProperty("start.extras")?.split(',')?.filter { '=' in it }?.forEach {
            val (key, value) = it.split('=', limit = 2)
            value.toIntOrNull()?.let { number -> intent.putExtra(key, number) } ?: intent.putExtra(key, value)
        }
        return intent
    }
}
