/*
 * Checks the recording detail screen against one recording seeded into the server's store. open
 * builds a 12-second meeting with WAV audio, two speakers (one named), a note and a summary
 * output. It then opens that meeting from the recordings tab and waits for the star button. Most
 * tests act on the screen, then poll the same Recording object under the store's lock through
 * until. The last three call parseMap, speakerTint and RecordingDetail directly, with no screen.
 * The qualifiers give a 411 by 891 dp screen.
 */
package be.pellerel.moun

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import be.pellerel.moun.data.RecordingDetail
import be.pellerel.moun.data.RecordingOutput
import be.pellerel.moun.data.Segment as AppSegment
import be.pellerel.moun.data.Speaker
import be.pellerel.moun.ui.screens.parseMap
import be.pellerel.moun.ui.screens.speakerTint
import be.pellerel.moun.ui.theme.Moun
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import stubs.server.RecNote
import stubs.server.Recording
import stubs.server.Segment as HeardSegment
import stubs.server.makeOutput
import stubs.server.wav

/** J21: the recording detail against a recording the stand-in holds, on a phone-sized screen. */
@Config(qualifiers = "w411dp-h891dp")
class RecordingDetailTest : JobTest() {
    /**
     * Set by open; the store holds this same object, so changes made through the app show on it
     * directly.
     */
    private lateinit var rec: Recording

    /** A two-speaker meeting with audio and a summary, opened from the recordings tab. */
    private fun open() {
        // Seeded under the store's lock, the same lock every read in these tests takes.
        synchronized(server.store) {
            val store = server.store
            val user = store.user(EMAIL)
            // Id and time come from the store, so they agree with what the server hands out for
            // its own records.
            rec = Recording(store.nextId(), "Point budget", "meeting", store.now()).apply {
                durationS = 12.0
                audio = wav(12.0, 1)
                audioType = "audio/wav"
                // Two 4-second segments cover 0 to 8 s of the 12 s; S1 gets a name below while S2
                // stays unnamed, which namingASpeaker depends on.
                segments = listOf(
                    HeardSegment(0, 0.0, 4.0, "S1", "On garde le budget de mars."),
                    HeardSegment(1, 4.0, 8.0, "S2", "Il faut appeler le fournisseur."),
                )
                speakers["S1"] = "Marie"
                notes += RecNote(store.nextId(), "text", "Salle du haut", 2.0)
            }
            // The one summary here is why newSummaryFromATemplate expects a count of two
            // afterwards.
            rec.outputs += makeOutput(user, store, rec, "summary", null, null)
            user.recordings += rec
        }
        startApp("Enregistrements")
        waitForText("Point budget")
        compose.onNodeWithText("Point budget").performClick()
        // The star's description, not the title, marks the detail as loaded, since the title also
        // shows in the list.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Étoile")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun until(condition: () -> Boolean) =
        compose.waitUntil(10_000) { synchronized(server.store) { condition() } }

    @Test fun opensWithSummaryAudioAndTheMomentAsked() {
        // Set before opening: the player starts at 4 s, shown as 00:04 of 00:12, and openAt is
        // cleared once used.
        AppState.openAt.value = 4.0
        open()
        waitForText("On garde le budget de mars")
        waitForText("00:04 / 00:12")
        // Cached under cacheDir as moun/rec-<id>.m4a, byte for byte the WAV the store serves,
        // whatever the extension says.
        val cached = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "moun/rec-${rec.id}.m4a")
        assertArrayEquals(rec.audio, cached.readBytes())
        assertNull(AppState.openAt.value)
    }

    @Test fun renameAndStar() {
        open()
        // Tapping the title turns it into a text field holding the current title.
        compose.onNodeWithText("Point budget").performClick()
        compose.onNode(hasSetTextAction() and hasText("Point budget")).performTextReplacement("Budget 2027")
        compose.onNodeWithText("Enregistrer").performClick()
        // Checked on the stored Recording first, then on screen after the detail reloads.
        until { rec.title == "Budget 2027" }
        waitForText("Budget 2027")
        compose.onNodeWithContentDescription("Étoile").performClick()
        until { rec.starred }
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Retirer l'étoile")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun newSummaryFromATemplate() {
        open()
        compose.onNodeWithText("Un autre résumé").performScrollTo().performClick()
        waitForText("Entretien")
        compose.onNodeWithText("Entretien").performClick()
        // The placeholder text is how the instructions field is found.
        compose.onNodeWithText("Pour le client, en anglais, la partie budget…").performTextInput("le budget")
        compose.onNodeWithText("Rédiger").performClick()
        // The new output is the second summary, and its template key is the lowercase of the
        // chosen Entretien.
        until { rec.outputs.count { it.kind == "summary" } == 2 }
        assertEquals("entretien", rec.outputs.last().template)
        waitForText("2 résumés")
    }

    @Test fun namingASpeaker() {
        open()
        compose.onNodeWithText("Transcription").performClick()
        // Unnamed S2 shows under its generated name; onFirst picks the first of possibly several
        // occurrences.
        compose.onAllNodesWithText("Intervenant 2").onFirst().performClick()
        compose.onNode(hasSetTextAction() and hasText("Intervenant 2")).performTextReplacement("Paul")
        compose.onNodeWithText("Nommer").performClick()
        until { rec.speakers["S2"] == "Paul" }
        // The reloaded transcript names the speaker: no generated name is left.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Intervenant 2").fetchSemanticsNodes().isEmpty() }
        compose.onAllNodesWithText("Paul").onFirst().assertExists()
    }

    @Test fun addingANote() {
        open()
        compose.onNodeWithText("Notes").performClick()
        compose.onNodeWithText("Une précision, un contexte").performTextInput("Rappeler le traiteur")
        compose.onNodeWithText("Ajouter la note").performClick()
        // atS not null: the note is stored with a position in the recording.
        until { rec.notes.any { it.body == "Rappeler le traiteur" && it.atS != null } }
        // The field is emptied once the note is listed.
        waitForText("Une précision, un contexte")
        waitForText("Rappeler le traiteur")
    }

    @Test fun shareLinkWithTheChosenParts() {
        open()
        compose.onNodeWithContentDescription("Lien de partage").performClick()
        waitForText("Notes et photos")
        // The second toggle is clicked; the parts left for the share are summary and transcript,
        // as asserted below.
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.onNodeWithText("7 jours").performClick()
        compose.onNodeWithText("Créer").performClick()
        until { rec.shares.isNotEmpty() }
        val share = rec.shares.single()
        assertEquals(listOf("summary", "transcript"), share.parts)
        // toDays truncates, so seven days measured from a slightly later now can read 6; both 6
        // and 7 pass.
        assertTrue(Duration.between(server.store.now(), share.expiresAt).toDays() in 6..7)
        waitForText("/s/${share.token}")
    }

    @Test fun askingAboutTheRecording() {
        open()
        // Demander is both a radio button's text and the send button's description; the role picks
        // the radio button.
        compose.onNode(hasText("Demander") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton)).performClick()
        compose.onNodeWithText("Qu'a-t-on décidé pour le budget ?").performTextInput("Quel budget pour mars ?")
        compose.onNodeWithContentDescription("Demander").performClick()
        // The answer quotes the first segment under the name set for S1 in open.
        waitForText("Marie : « On garde le budget de mars. »")
    }

    @Test fun pickedActionsBecomeTasks() {
        open()
        // The count of 1 matches the single task asserted below, found by its recordingId.
        compose.onNodeWithText("Ajouter aux tâches (1)").performScrollTo().performClick()
        waitForText("1 tâche ajoutée.")
        val task = synchronized(server.store) { server.store.user(EMAIL).tasks.single { it.recordingId == rec.id } }
        assertEquals("Appeler le fournisseur", task.title)
    }

    @Test fun aRecordingGoneFromTheServerSaysSo() {
        startApp("Enregistrements")
        // No recording is added in this test before id 999 is opened; runOnIdle sets it once the
        // UI is idle.
        compose.runOnIdle { AppState.open(999) }
        waitForText("Enregistrement introuvable.")
    }

    @Test fun parseMapNestsHeadingsAndIndentedBullets() {
        // Heading levels and indentation (four spaces or one tab) set the depth: Appeler ends up
        // under Fournisseur under Mars, and Salle under Avril.
        val root = parseMap("# Budget\n## Mars\n- Fournisseur\n    - Appeler [1:05]\n## Avril\n\t- Salle", "Sans titre")
        assertEquals("Budget", root.text)
        assertEquals(listOf("Mars", "Avril"), root.children.map { it.text })
        assertEquals("Appeler [1:05]", root.children[0].children.single().children.single().text)
        assertEquals("Salle", root.children[1].children.single().text)
    }

    @Test fun speakerTintsFollowTheSpeakerOrderAndWrap() {
        val keys = (1..7).map { "S$it" }
        // The tint follows the key's index in the list: S2 is index 1. S7, at index 6, wraps back
        // to the first tint, and an absent key also gets the first tint.
        assertEquals(Moun.speakerTints[1], speakerTint(keys, "S2"))
        assertEquals(Moun.speakerTints[0], speakerTint(keys, "S7"))
        assertEquals(Moun.speakerTints[0], speakerTint(keys, "inconnu"))
    }

    @Test fun detailDerivesSpeakersSummariesAndWork() {
        val d = RecordingDetail(
            1, "Point", recordedAt = "2026-03-02T09:00:00Z",
            speakers = listOf(Speaker("S2", "Paul")),
            segments = listOf(AppSegment(0, 0.0, 1.0, "S10"), AppSegment(1, 1.0, 2.0, "S2"), AppSegment(2, 2.0, 3.0, "S10")),
            outputs = listOf(RecordingOutput(5, "summary"), RecordingOutput(6, "mindmap", status = "pending")),
        )
        // S2 comes before S10 even though S10 speaks first, and the two S10 segments give a single
        // key.
        assertEquals(listOf("S2", "S10"), d.speakerKeys)
        // S10 has no Speaker entry, so its name is built from the key's number.
        assertEquals("Intervenant 10", d.speakerName("S10"))
        assertEquals(listOf(5), d.summaries.map { it.id })
        assertEquals(listOf(6), d.maps.map { it.id })
        // The pending mindmap keeps stillWorking true even though the summary is done.
        assertTrue(d.stillWorking)
    }
}
