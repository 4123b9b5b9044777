package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import be.pellerel.moun.data.Answer
import be.pellerel.moun.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

/* ------------------------------ AskSection ------------------------------ */

private fun currentInput(state: MutableState<String>): String = state.value

private fun currentBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, busy: Boolean) { state.value = busy }

private fun submitQuestion(
    question: String,
    turns: SnapshotStateList<AskTurn>,
    scope: CoroutineScope,
    input: MutableState<String>,
    busy: MutableState<Boolean>,
    recordingId: Int,
) {
    ask(turns, scope, input, busy, recordingId, question)
}

private fun ask(
    turns: SnapshotStateList<AskTurn>,
    scope: CoroutineScope,
    input: MutableState<String>,
    busy: MutableState<Boolean>,
    recordingId: Int,
    question: String,
) {
    val q = question.trim()
    // Blank input returns here and leaves the input and busy state unchanged.
    if (q.isEmpty()) return
    input.value = ""
    busy.value = true
    // Only answered turns are sent back as conversation history.
    val history = turns.mapNotNull { t -> t.a?.let { mapOf("q" to t.q, "a" to it.plainText) } }
    // Added after the history is built, so the pending question is sent only as "question", never
    // inside "history".
    turns.add(AskTurn(q = q))
    // The index is fixed here so the reply replaces this turn even if more are appended meanwhile;
    // with two turns already present, it is 2.
    val idx = turns.size - 1
    scope.launch {
        turns[idx] = try {
            AskTurn(
                q = q,
                a = Api.json.decodeFromString<Answer>(
                    Api.sendRaw(
                        "api/recordings/ask",
                        body = mapOf(
                            "question" to q,
                            "recordingIds" to listOf(recordingId),
                            "history" to history,
                        ),
                    )
                ),
            )
        } catch (e: Exception) {
            AskTurn(q = q, err = e.message)
        }
        // Reached after success or a caught failure; a failure is kept as the turn's err.
        busy.value = false
    }
}
