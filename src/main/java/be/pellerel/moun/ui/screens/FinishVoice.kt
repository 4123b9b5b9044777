/*
 * Stops voice recording and appends the heard question, and its reply if there is one, to the
 * conversation as locally numbered turns.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import be.pellerel.moun.data.Turn
import be.pellerel.moun.recording.VoiceRecorder

/** Finish voice recording: stop + build question/answer turns. */
internal suspend fun finishVoice(
    voice: VoiceRecorder,
    turns: SnapshotStateList<Turn>,
    error: MutableState<String?>,
) {
    // Clears any earlier error first, so a stale message does not show beside the new turns.
    error.value = null
    val heard = voice.finish() ?: return
    // With base n from localId, the question becomes turn n and the reply turn n + 1.
    val baseId = localId(turns)
    turns.add(Turn(id = baseId, role = "user", content = heard.question))
    val answer = heard.reply
    if (answer != null) {
        turns.add(Turn(id = baseId + 1, role = "assistant", content = answer))
    } else {
        // The question turn stays even without a reply, and a missing error falls back to a
        // default French message.
        error.value = heard.error ?: "Pas de réponse."
    }
}
