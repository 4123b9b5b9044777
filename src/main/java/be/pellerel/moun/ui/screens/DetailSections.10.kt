package be.pellerel.moun.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import be.pellerel.moun.recording.AudioPlayer
import be.pellerel.moun.ui.components.Field
import be.pellerel.moun.ui.components.GhostButton
import be.pellerel.moun.ui.components.IconOrbButton
import be.pellerel.moun.ui.theme.Moun
import kotlinx.coroutines.launch

// Question section of a recording: suggested questions while nothing has been asked,
// the asked turns with their answers, and the question field with its send button.
@Composable
fun AskSection(recordingId: Int, player: AudioPlayer) {
    val scope = rememberCoroutineScope()
    val turns = remember { mutableStateListOf<AskTurn>() }
    var question by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }

    val suggestions = listOf(
        "Qu'est-ce qui a été décidé ?",
        "Qui doit faire quoi ?",
        "Quels chiffres ont été donnés ?",
        "Quels points restent flous ?",
    )

    fun ask(q: String) {
        // Only one question can be in flight, and blank input is ignored. This also guards the
        // suggestion buttons, which are not disabled while loading.
        if (loading || q.isBlank()) return
        loading = true
        turns.add(AskTurn(q, null, loading = true))
        // The placeholder's index is taken before launching. Turns are only ever appended here, so
        // the same slot is still that question's when the reply comes back.
        val idx = turns.size - 1
        scope.launch {
            // Any failure becomes an error turn instead of escaping the coroutine, so the
            // placeholder never stays pending.
            turns[idx] = try {
                val r = Api.ask(recordingId, q)
                AskTurn(q, Answer(r.answer, r.citations.map {
                    Citation(it.quote, it.timecode, it.speaker, it.start_ms)
                }, r.generative), loading = false)
            } catch (e: Exception) {
                // An exception without a message still shows a generic error text.
                AskTurn(q, null, error = e.message ?: "Erreur", loading = false)
            }
            // Cleared only after the turn is replaced, which re-enables sending for both outcomes.
            loading = false
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Suggestions show only before the first question. They do not come back after a failed
        // answer.
        if (turns.isEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                suggestions.forEach { q -> GhostButton(q) { ask(q) } }
            }
        }

        turns.forEach { t ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    Text(
                        t.q,
                        color = Moun.ink,
                        modifier = Modifier
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color.White.copy(alpha = 0.06f))
                            .padding(10.dp),
                    )
                }
                when {
                    // An error takes precedence over an answer. With neither, the turn is still
                    // pending.
                    t.error != null -> Text(t.error, color = Moun.danger)
                    t.a != null -> AnswerView(t.a, player)
                    else -> Text("Je lis la transcription…", color = Moun.muted)
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            Field(
                value = question,
                onChange = { question = it },
                label = "Qu'a-t-on décidé pour le budget ?",
                modifier = Modifier.weight(1f),
                singleLine = false,
                minLines = 4,
            )
            IconOrbButton(
                icon = Icons.Filled.ArrowUpward,
                cd = "Demander",
                onClick = { ask(question) },
                enabled = !loading && question.isNotBlank(),
            )
        }
    }
}
