/*
 * Exercises the settings screen end to end. Each test seeds or reads the server's store under its
 * lock, acts through the Compose semantics tree, then polls the store for the change it expects,
 * with 30-second waits. Device-side tests also read Robolectric's shadows: started activities,
 * granted permissions, exact-alarm and media player state, and WorkManager's test driver for the
 * call-import work. Several helpers find a node, scroll to it and click it. Others narrow a match
 * to a dialog, or locate a switch by its position beside a label.
 */
package be.pellerel.moun

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import be.pellerel.moun.data.LocalPrefs
import be.pellerel.moun.data.Session
import be.pellerel.moun.recording.CallImport
import java.io.File
import java.net.URL
import kotlin.math.abs
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.device.MediaStoreStandIn
import stubs.server.Member
import stubs.server.Task
import stubs.server.User
import stubs.server.VoiceSample
import stubs.server.wav
import stubs.server.Area as ServerArea

/** J5, J9, J24, J27–J33, J35: the settings screen, opened from the bottom bar, against the stand-in. */
class SettingsTest : JobTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Runs [read] on the test user inside the store's lock, for example user { voices.map {
     * it.name } }. The result is a plain value that the caller compares outside the lock.
     */
    private fun <T> user(read: User.() -> T): T = synchronized(server.store) { server.store.user(EMAIL).read() }

    // The screen loads a dozen sections at once: its waits are longer than the shared ones.
    private fun until(condition: () -> Boolean) = compose.waitUntil(30_000) { synchronized(server.store) { condition() } }

    /**
     * Matches by substring and succeeds as soon as one node exists. A text shown twice, or inside
     * a longer line, still passes.
     */
    private fun see(text: String) = compose.waitUntil(30_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Opens on the settings tab and waits for the account's e-mail, which shows once the profile
     * has loaded. It returns startApp's result so a test can drive the activity's lifecycle.
     */
    private fun open() = startApp("Réglages").also { see("camille@example.org") }

    /**
     * onNodeWithText fails when several nodes match, so [text] must be unique on screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Restricted to nodes inside a dialog, because the same label also stands on the row that
     * opened it, as with Oublier.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /** Robolectric injects no touch into a dialog standing over a sheet: its button is pressed through its action. */
    private fun pressOverSheet(text: String) =
        compose.onAllNodes(hasText(text) and hasAnyAncestor(isDialog())).onLast().performSemanticsAction(SemanticsActions.OnClick)

    /** The switch on the row of [label]: the one whose middle is nearest the label's. */
    private fun switchBeside(label: String): SemanticsNodeInteraction {
        val middle = { node: SemanticsNode -> node.positionInRoot.y + node.size.height / 2 }
        val y = middle(compose.onNodeWithText(label).fetchSemanticsNode())
        // minBy throws on an empty list, so at least one toggleable must already be on screen.
        // Distances are in pixels in root coordinates.
        val id = compose.onAllNodes(isToggleable()).fetchSemanticsNodes().minBy { abs(middle(it) - y) }.id
        // By its id: sections still loading above would shift an index.
        return compose.onNode(SemanticsMatcher("switch $id") { it.id == id })
    }

    /**
     * Pops the next started activity from Robolectric's queue, so each call consumes one intent.
     */
    private fun nextActivity(): Intent = shadowOf(app).nextStartedActivity

    @Test fun signOutClearsTheSession() {
        open()
        click("Déconnexion")
        compose.onNodeWithText("Se déconnecter").performClick()
        // Signing out must clear both the token and the cached profile. The AI consent flag is
        // then expected to be reset too.
        compose.waitUntil(30_000) { Session.token.value == null && Auth.me.value == null }
        assertFalse(Session.aiConsent.value)
        // The server must hold no token at all afterwards.
        assertTrue(synchronized(server.store) { server.store.tokens.isEmpty() })
    }

    @Test fun deletionNeedsTheWordSupprimer() {
        open()
        click("Supprimer mon compte...")
        val field = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        // Lowercase "supprimer" leaves the button disabled, while " SUPPRIMER " with spaces
        // enables it. So the check is case-sensitive, and surrounding whitespace is ignored.
        field.performTextInput("supprimer")
        inDialog("Supprimer définitivement").assertIsNotEnabled()
        field.performTextReplacement(" SUPPRIMER ")
        inDialog("Supprimer définitivement").assertIsEnabled().performClick()
        // The account must first be gone on the server, then the phone's session must be emptied.
        until { server.store.accounts.none { it.email == EMAIL } }
        compose.waitUntil(30_000) { Session.token.value == null && Auth.me.value == null }
    }

    @Test fun onboardingStepChecksItselfOnReturn() {
        // Starts on the default tab, not settings, because the onboarding card is expected there.
        val scenario = startApp()
        see("Tes rendez-vous arrivent tout seuls.")
        compose.onNodeWithText("Relie ton agenda Google").performScrollTo().performClick()
        // Peeks without consuming, so nextActivity below still gets the browser intent.
        compose.waitUntil(30_000) { shadowOf(app).peekNextStartedActivity() != null }
        val link = nextActivity().data.toString()
        assertTrue(link.startsWith("${server.url}/google/link?code="))
        // Fetches the link as the browser would; the assertion below then expects the server's
        // user to be linked.
        URL(link).readBytes()
        // Going to STARTED and back to RESUMED fires onResume again. That is when the step must
        // re-check itself and disappear.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Tes rendez-vous arrivent tout seuls.").fetchSemanticsNodes().isEmpty() }
        assertTrue(user { googleLinked })
    }

    @Test fun callRecordedOnceTheSwitchIsOnIsSentAsAMeeting() {
        // Installed before the app starts, so call import queries this in-memory table.
        val media = MediaStoreStandIn.install()
        testWorkManager(app)
        shadowOf(app).grantPermissions(CallImport.permission)
        open()
        // The switch is expected to enqueue the periodic unique work checked below.
        switchBeside("Envoyer mes appels enregistrés").performScrollTo().performClick()
        see("Activé. Les prochains appels enregistrés partiront tout seuls.")
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("call-import-periodic").get().isNotEmpty())

        // The phone's recorder leaves the call where it keeps them; the media store's change starts a pass.
        val now = System.currentTimeMillis() / 1000
        // The sent recording's title is expected to be derived from this file name.
        val call = File(app.cacheDir, "Paul_241216_101500.wav").apply { writeBytes(wav(3.0, 2, "Je te rappelle pour le devis.")) }
        media.add(call, "Recordings/Call/", now, now - 60)
        // The same audio under Music/ must not be sent; single() below allows only the copy under
        // Recordings/Call/.
        media.add(File(app.cacheDir, "memo.wav").apply { writeBytes(call.readBytes()) }, "Music/", now, now - 60)
        val onChange = WorkManager.getInstance(app).getWorkInfosForUniqueWork("call-import-onchange").get().single()
        // Under WorkManager's test driver, constrained work runs only once its constraints are
        // marked as met.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(onChange.id)
        compose.waitUntil(30_000) { online(app); user { recordings.isNotEmpty() } }
        val sent = user { recordings.single() }
        assertEquals("Appel Paul" to "meeting", sent.title to sent.kind)
        assertEquals("Je te rappelle pour le devis.", sent.live.single().text)
    }

    @Test fun callsSentBeforeTheLast300AreNotSentAgain() {
        val media = MediaStoreStandIn.install()
        testWorkManager(app)
        shadowOf(app).grantPermissions(CallImport.permission)
        signIn()
        // Enabled directly, without the screen, since only scan is under test.
        CallImport.enable(app)
        val now = System.currentTimeMillis() / 1000
        val call = File(app.cacheDir, "appel.m4a").apply { writeBytes(ByteArray(4096)) }
        // The 301 rows share one file, but each insert gets its own _id, so scan counts 301 calls.
        repeat(301) { media.add(call, "Recordings/Call/", now, now - 60) }
        // scan returns how many calls it sent: all 301 the first time, then 0. Calls older than
        // the last 300 sent are therefore still not sent again.
        assertEquals(301, CallImport.scan(app))
        assertEquals(0, CallImport.scan(app))
    }

    @Test fun capturePreferencesArePatchedAndMirrored() {
        open()
        see("Texte en direct")
        switchBeside("Texte en direct").performScrollTo().performClick()
        // Values are compared through toString, that is, their JSON text.
        until { user { prefs["liveTranscript"].toString() } == "false" }
        compose.waitUntil(30_000) { !LocalPrefs.liveTranscript }
        click("5 min")
        compose.onNodeWithText("10 min").performClick()
        // Choosing 10 min stores an object holding gapMinutes. Choosing Jamais below stores false
        // under the same key.
        until { user { prefs["autoSplit"].toString() } == """{"gapMinutes":10}""" }
        see("10 min")
        click("10 min")
        // The minute menu is a popup, not a dialog, so Jamais is matched inside it.
        compose.onNode(hasText("Jamais") and hasAnyAncestor(isPopup())).performClick()
        until { user { prefs["autoSplit"].toString() } == "false" }
    }

    @Test fun goalReminderSwitchesPatchThePreferences() {
        open()
        see("Rappel quotidien")
        switchBeside("Préparer les rendez-vous").performScrollTo().performClick()
        // Turning this switch off stores the JSON literal false, whereas turning the daily
        // reminder off stores JSON null.
        until { user { prefs["meetingPrep"] } == JsonPrimitive(false) }
        // Its reply shown before the next change, which an older reply would undo.
        compose.waitUntil(10_000) {
            switchBeside("Préparer les rendez-vous").fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState.Off
        }
        switchBeside("Rappel quotidien").performScrollTo().performClick()
        until { user { prefs["goalReminder"] } == JsonNull }
        // The hour row must disappear once the reminder is off.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Heure")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun voiceBriefVoicePreviewAndBriefNow() {
        // Gives every media file a 1000 ms duration and no preparation delay, so the preview can
        // play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        open()
        see("Écouter cette voix")
        click("Sage")
        compose.onNodeWithText("Claire").performClick()
        // The voice is stored as a JSON string, hence the quotes in its text.
        until { user { voice["voice"].toString() } == "\"claire\"" }
        // The picker shows the server's reply: the preview asks for what the screen shows.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Sage").fetchSemanticsNodes().isEmpty() }
        click("Écouter cette voix")
        // The preview is expected in the cache under this exact name. length() stays 0 while the
        // file is absent.
        val sample = File(app.cacheDir, "voice-preview-claire-chaleureux-1.0.m4a")
        compose.waitUntil(30_000) { sample.length() > 0 }
        see("Arrêter")
        // A second tap while the brief is being made asks for nothing more.
        val makeNow = compose.onNodeWithText("Faire le vocal maintenant").performScrollTo().fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        compose.runOnUiThread { makeNow(); makeNow() }
        see("Vocal prêt, écoute-le sur l'accueil")
        // A single request shows the second tap asked for nothing.
        assertEquals(1, server.requests.count { it == "POST /api/m/voice/test" })
        assertEquals(server.store.today(), user { brief?.day })
    }

    @Test fun forgettingAVoiceSample() {
        synchronized(server.store) {
            val store = server.store
            // Two samples are seeded; the second one's Oublier button is pressed below.
            store.user(EMAIL).voices += listOf(VoiceSample(store.nextId(), "Camille", true, store.now()), VoiceSample(store.nextId(), "Marie", false, store.now()))
        }
        open()
        see("Marie")
        compose.onAllNodesWithText("Oublier")[1].performScrollTo().performClick()
        inDialog("Oublier").performClick()
        until { user { voices.map { it.name } } == listOf("Camille") }
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Marie").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun areaCreatedAndReviewDaysChosen() {
        open()
        // The first text field on screen is taken as the new area's name.
        compose.onAllNodes(hasSetTextAction())[0].performScrollTo().performTextInput("Perso")
        click("Ajouter")
        until { user { areas.map { it.name } } == listOf("Perso") }
        see("Perso")
        click("Tous les mois")
        compose.onNodeWithText("Tous les deux mois").performClick()
        // "Tous les deux mois" is stored as 60 days.
        until { user { prefs["areaReviewDays"].toString() } == "60" }
    }

    @Test fun areaMovesUpThenItsDeletionFreesItsTasks() {
        val task = synchronized(server.store) {
            val store = server.store
            val u = store.user(EMAIL)
            u.areas += listOf(ServerArea(store.nextId(), "Perso"), ServerArea(store.nextId(), "Club"))
            // The task belongs to the second area, the one that is moved up and then deleted.
            Task(store.nextId(), "Réserver le terrain", store.now()).also { it.areaId = u.areas[1].id; u.tasks += it }
        }
        open()
        // The area row's open-task count shows the seeded task has loaded.
        see("1 tâche ouverte")
        click("Club")
        click("Monter")
        until { user { areas.map { it.name } } == listOf("Club", "Perso") }
        compose.onNodeWithContentDescription("Supprimer le domaine").performScrollTo().performClick()
        pressOverSheet("Supprimer")
        // Deleting the area must keep the task but leave it with no area.
        until { user { areas.map { it.name } } == listOf("Perso") && task.areaId == null }
    }

    @Test fun teamInviteRevokedAndMemberRemovedApart() {
        val marie = synchronized(server.store) {
            val store = server.store
            // A second account joins the team from both sides: as a member in the owner's list,
            // and through teamOwner on its own user.
            store.addAccount("marie@example.org", "secret", "Marie").also {
                store.user(EMAIL).members += Member(it.id, it.name, it.email, store.now())
                store.userOf(it).teamOwner = store.user(EMAIL).account
            }
        }
        open()
        // Under the test's dispatcher the answer lands off the main thread: it waits until the sheet stands.
        synchronized(server.store) {
            click("Gérer mon équipe")
            see("Créer un lien")
        }
        see("Marie")
        click("Créer un lien")
        // The link and its default label appear once the server has created the invite.
        see("/rejoindre/")
        see("Lien sans nom")
        assertEquals(1, user { invites.size })
        click("Révoquer")
        // Revoking the invite must leave the existing member in place.
        until { user { invites.isEmpty() && members.size == 1 } }
        // The first Retirer is the member row's button. The last one, inside the dialog, confirms
        // the removal.
        compose.onAllNodesWithText("Retirer")[0].performScrollTo().performClick()
        pressOverSheet("Retirer")
        until { user { members.isEmpty() } && server.store.userOf(marie).teamOwner == null }
    }

    @Test fun exactAlarmSettingOpensAndResyncsWhenGranted() {
        // Exact alarms start denied so the screen offers its settings link.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val scenario = open()
        click("Ouvrir les réglages")
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, nextActivity().action)
        // Granted while the app is away; the resume must then notice it, hide the link and enqueue
        // the reminder sync.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Ouvrir les réglages").fetchSemanticsNodes().isEmpty() }
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("reminders-sync-1").get().isNotEmpty())
    }

    @Test fun desktopBadgeSharesItsLinkAndTheWebSpaceOpens() {
        open()
        click("macOS")
        // The badge starts a chooser, and the shared intent is carried in its EXTRA_INTENT with
        // the download link as text.
        val share = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("${server.url}/desktop/Giny.dmg", share.getStringExtra(Intent.EXTRA_TEXT))
        click("Ouvrir mon espace web dans le navigateur")
        assertEquals("${server.url}/accueil", nextActivity().data.toString())
    }
}
