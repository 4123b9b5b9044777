/*
 * Shows a chat with the assistant, held in a snapshot list of Turn objects that is loaded from the
 * server when the screen is first composed. A typed question goes through the top-level send,
 * which shows it at once under a local id, posts it, appends the reply and then has reload replace
 * the whole list with the server's history. A spoken question goes through a VoiceRecorder, whose
 * state, timer, level and error flows drive the bottom bar, and then through finishVoice and
 * reload. The draft, sending flag and error are passed as MutableState objects, so functions
 * outside the composable and their coroutines can change what the screen shows. A long press on a
 * bubble opens its action menu; deletion first goes through a confirmation dialog.
 */
package be.pellerel.moun.ui.screens

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import be.pellerel.moun.Auth
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Format
import be.pellerel.moun.data.Turn
import be.pellerel.moun.recording.VoiceRecorder
import be.pellerel.moun.ui.components.Dot
import be.pellerel.moun.ui.components.Field
import be.pellerel.moun.ui.components.FieldBox
import be.pellerel.moun.ui.components.GhostButton
import be.pellerel.moun.ui.components.GhostIconButton
import be.pellerel.moun.ui.components.IconOrbButton
import be.pellerel.moun.ui.components.MarkdownText
import be.pellerel.moun.ui.components.rememberWithMic
import be.pellerel.moun.ui.components.whatsappToMarkdown
import be.pellerel.moun.ui.theme.Moun

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * « Demander » — the assistant: answers from the notes, the recordings,
 * the schedule and to-dos.
 */
@Composable
fun AssistantScreen() {
    val context = LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Only used for the empty-state heading, which falls back to "Moun" when the user or their
    // assistantName is null.
    val me by Auth.me.collectAsState()

    // Plain remember, not rememberSaveable, so the list is rebuilt by the reload below whenever
    // the screen is composed afresh.
    val turns = remember { mutableStateListOf<Turn>() }
    // Saveable so typed text survives recreation; the state object itself is kept because send
    // clears it through draftState.
    val draftState = rememberSaveable { mutableStateOf("") }
    var draft by draftState
    // Kept as state objects, not only as delegates, because send and the coroutines launched below
    // write them directly.
    val sendingState = remember { mutableStateOf(false) }
    val sending by sendingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // Built once per composition with the voice endpoint and this screen's coroutine scope.
    val recorder = remember { VoiceRecorder(context, "api/m/assistant/voice", scope) }
    val recState by recorder.state.collectAsState()
    val elapsed by recorder.elapsed.collectAsState()
    val level by recorder.level.collectAsState()
    val recError by recorder.error.collectAsState()

    val listState = rememberLazyListState()
    val focus = LocalFocusManager.current

    val suggestions = listOf(
        "Résume ma journée",
        "Qu'ai-je promis cette semaine ?",
        "Qui dois-je relancer ?",
        "Qu'a-t-on décidé à la dernière réunion ?",
    )

    // The turn awaiting delete confirmation; while it is non-null the dialog at the end of the
    // screen is shown.
    var selected by remember { mutableStateOf<Turn?>(null) }

    // Runs once on entering composition; reload ignores failures, so a failed first load leaves
    // the list empty and the suggestions visible.
    LaunchedEffect(Unit) { reload(turns) }

    // Binds this screen's state to the top-level send, so buttons and bubbles pass only the text.
    fun send(text: String) = send(turns, scope, sendingState, draftState, errorState, text)

    // Scroll to the last item when the turns, the sending flag or the recording state change.
    LaunchedEffect(turns.size, sending, recState) {
        // Uses totalItemsCount rather than turns.size because the list also holds the intro, the
        // in-flight entries and the error text. With 3 turns plus the sending entry there are 4
        // items, so it scrolls to index 3; coerceAtLeast keeps the index from going below 0.
        if (turns.isNotEmpty()) listState.animateScrollToItem(listState.layoutInfo.totalItemsCount.coerceAtLeast(1) - 1)
    }

    // The first lambda handles a refused microphone by writing into recorder.error, which recError
    // shows above the bar; the second clears focus, closing the keyboard, before recording starts.
    val onMic = rememberWithMic(
        { recorder.error.value = "Micro refusé : autorise-le dans Réglages > Applications > Giny." },
        {
            focus.clearFocus()
            recorder.start()
        },
    )

    // imePadding keeps the input bar above the on-screen keyboard.
    Column(Modifier.fillMaxSize().imePadding()) {
        Text(
            "Demander",
            color = Moun.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(vertical = 10.dp),
        )

        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Once a question is sent, send adds the user turn and raises sending, so this intro
            // disappears.
            if (turns.isEmpty() && !sending) {
                item {
                    Column(Modifier.padding(top = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(
                            "Demande à ${me?.assistantName ?: "Moun"}",
                            color = Moun.ink, fontSize = 26.sp, fontWeight = FontWeight.Medium,
                        )
                        Text(
                            "Il connaît tes notes, tes enregistrements, ton agenda et tes tâches.",
                            color = Moun.muted,
                        )
                        suggestions.forEach { prompt ->
                            GhostButton(prompt, { send(prompt) })
                        }
                    }
                }
            }

            // Keys must be unique; localId keeps the turns shown before the server answers from
            // reusing an id the server already gave.
            items(turns, key = { it.id }) { turn ->
                Bubble(
                    turn,
                    onRedo = if (turn.role == "user") ({ send(turn.content) }) else null,
                    onDelete = { selected = turn },
                )
            }

            // Adds an extra entry while a spoken question is being sent, and the next block does
            // the same while a typed one is; each counts toward the auto-scroll target.
            if (recState == be.pellerel.moun.recording.VoiceRecorder.State.Sending) {
                item { } 
            }
            if (sending) {
                item { }
            }

            error?.let { message ->
                item {
                    Text(message, color = Moun.danger)
                }
            }
        }

        // Recorder errors sit outside the list, just above the bar, so they stay visible whatever
        // the scroll position.
        recError?.let { message ->
            Text(
                message,
                color = Moun.warn, fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }

        // Zone de saisie (barre basse).
        Row(
            modifier = Modifier.fillMaxWidth().background(Moun.bg).padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // While listening, the bar swaps the text field for a cancel button, a live timer with
            // a level meter, and a send button.
            if (recState == be.pellerel.moun.recording.VoiceRecorder.State.Listening) {
                GhostIconButton(Icons.Filled.Close, "Annuler", { recorder.cancel() })
                FieldBox(Modifier.weight(1f)) {
                    // The dot is at full opacity only when the level is above 0.15.
                    Dot(Moun.danger, alpha = if (level > 0.15f) 1f else 0.4f)
                    Text("Je t'écoute · ${Format.clock(elapsed)}", color = Moun.ink, fontSize = 14.sp)
                    // The width is 6 + 54 × level dp: level 0 gives 6 dp, 0.5 gives 33 dp, 1 gives
                    // 60 dp.
                    Box(
                        modifier = Modifier
                            .width((6 + 54 * level).dp)
                            .height(4.dp)
                            .clip(CircleShape)
                            .background(Moun.accent),
                    )
                }
                IconOrbButton(
                    Icons.Filled.ArrowUpward,
                    "Envoyer la question",
                    {
                        // Launched in the screen's scope; any exception from finishing the
                        // recording or reloading ends up in the error line of the list.
                        scope.launch {
                            try {
                                finishVoice(recorder, turns, errorState)
                                // The question and the answer show at once; this reload puts the
                                // server's stored versions in their place.
                                reload(turns)
                            } catch (e: Exception) {
                                error = e.message
                            }
                        }
                    },
                )
            } else {
                Field(draft, { draft = it }, "Pose ta question", Modifier.weight(1f), false, 6)
                // The mic is offered only while the draft is blank, and is disabled while either a
                // typed or a spoken question is in flight.
                if (draft.isBlank()) {
                    IconOrbButton(
                        Icons.Filled.Mic,
                        "Poser la question à voix haute",
                        onMic,
                        !sending && recState != be.pellerel.moun.recording.VoiceRecorder.State.Sending,
                    )
                } else {
                    IconOrbButton(Icons.Filled.ArrowUpward, "Envoyer", {
                        val value = draft
                        send(value)
                    }, !sending)
                }
            }
        }
    }

    // Boîte de confirmation de suppression de bulle.
    selected?.let { turn ->
        AlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = {
                TextButton(onClick = {
                    selected = null
                    scope.launch {
                        // selected was cleared before this launch, so the dialog closes before the
                        // server call completes; a failure is shown as the list's error line.
                        try {
                            // Deleted on the server, then the list is reloaded from it.
                            deleteTurn(turn, turns, errorState)
                        } catch (e: Exception) {
                            error = e.message
                        }
                    }
                }) {
                    Text("Supprimer", color = Moun.danger)
                }
            },
            dismissButton = { TextButton(onClick = { selected = null }) { Text("Annuler") } },
            title = { Text("Supprimer cette bulle ?") },
            text = { Text("Seule cette question ou cette réponse sera retirée.") },
        )
    }
}

/** Une bulle. L'appui long ouvre le menu (copier / partager / refaire / supprimer / garder / traduire). */
@Composable
internal fun Bubble(t: Turn, onRedo: (() -> Unit)?, onDelete: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val haptics = LocalHapticFeedback.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    var menuOpen by remember { mutableStateOf(false) }
    
    // combinedClickable needs an onClick, so a plain tap does nothing and only a long press opens
    // the menu.
    val pressModifier = Modifier.combinedClickable(
        onClick = {},
        onLongClick = {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            menuOpen = true
        }
    )

    // Anchored inside the bubble's box.
    val actions = @Composable {
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // Copies the text with single-asterisk emphasis removed: "*très* bien" becomes "très
            // bien", while "**gras**" only loses its inner pair and becomes "*gras*".
            DropdownMenuItem(text = { Text("Copier") }, onClick = {
                menuOpen = false
                clipboard.setText(AnnotatedString(plainText(t.content)))
                Toast.makeText(context, "Copié", Toast.LENGTH_SHORT).show()
            })
            DropdownMenuItem(text = { Text("Partager") }, onClick = {
                menuOpen = false
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, plainText(t.content))
                }
                runCatching { context.startActivity(Intent.createChooser(intent, "Partager")) }
            })
            // onRedo is non-null only for user turns; redoing sends the same text again as a new
            // question rather than replacing the old one.
            onRedo?.let { redo ->
                DropdownMenuItem(text = { Text("Refaire") }, onClick = { menuOpen = false; redo() })
            }
            DropdownMenuItem(text = { Text("Supprimer") }, onClick = { menuOpen = false; onDelete() })
            // Keeping in memory and translating are offered only on assistant turns.
            if (t.role != "user") {
                DropdownMenuItem(text = { Text("Garder en mémoire") }, onClick = { menuOpen = false; scope.launch { saveToMemory(t, context) } })
            }
            if (t.role != "user") {
                DropdownMenuItem(text = { Text("Traduire en français") }, onClick = {
                    menuOpen = false
                    scope.launch {
                        runCatching {
                            // The text-processing intent is started directly, with no chooser; any
                            // failure to start it is ignored.
                            context.startActivity(
                                Intent(Intent.ACTION_PROCESS_TEXT).apply {
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_PROCESS_TEXT, plainText(t.content))
                                }
                            )
                        }
                    }
                })
            }
        }
    }

    if (t.role == "user") {
        // User bubbles sit at the right with a 40 dp start inset; clip comes before the press
        // modifier so the press ripple follows the rounded shape.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            Box {
                Text(
                    t.content,
                    color = Moun.ink,
                    modifier = Modifier
                        .padding(start = 40.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .then(pressModifier)
                        .background(Color.White.copy(alpha = 0.06f))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                )
                actions()
            }
        }
    } else {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .then(pressModifier),
        ) {
            // The answer is converted with whatsappToMarkdown before being rendered as markdown.
            MarkdownText(whatsappToMarkdown(t.content), Modifier, false)
            actions()
        }
    }
}

/** Ids above this mark a turn shown before the server stored it (its real id is unknown). */
internal fun localId(turns: List<Turn>): Int = (turns.maxOfOrNull { it.id } ?: 0) + 1_000_000

/** The conversation as the server holds it. */
internal suspend fun reload(turns: SnapshotStateList<Turn>) {
    // Any failure, from the network or from decoding, is swallowed and leaves the list as it was,
    // because the list is cleared only after the history has been decoded.
    runCatching {
        // A GET on the conversation endpoint with no extra parameters.
        val body = Api.raw(Api.authorized("api/m/assistant", emptyMap()).get().build())
        val history = Api.json.decodeFromString<History>(body).turns
        turns.clear()
        turns.addAll(history)
    }
}

/** A typed question: shown at once, then replaced by the server's stored turns. */
internal fun send(
    turns: SnapshotStateList<Turn>,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    input: MutableState<String>,
    error: MutableState<String?>,
    text: String,
) {
    // Trimming first means an all-blank question is never sent.
    val value = text.trim()
    // The sending guard makes a second tap ignored until the first request has finished.
    if (value.isEmpty() || sending.value) return
    // The field is cleared and any old error hidden before any network work, so the question
    // leaves the input at once.
    input.value = ""; error.value = null; sending.value = true
    // Shows my bubble immediately for responsiveness.
    val localId = localId(turns)
    turns.add(Turn(localId, "user", value))
    scope.launch {
        try {
            // Posted as a single "message" field; the response body is decoded as a Reply.
            val body = Api.sendRaw("api/m/assistant", "POST", mapOf("message" to value))
            val reply = Api.json.decodeFromString<Reply>(body)
            turns.add(Turn(localId + 1, "assistant", reply.reply))
            reload(turns) // reconcile with the server history (real ids)
        } catch (e: Exception) {
            error.value = e.message
        }
        // Reset after success and after failure alike, which enables the send and mic buttons
        // again.
        sending.value = false
    }
}

/** Texte brut d'un message (emphase *…* retirée) — pour copier / partager. */
internal fun plainText(content: String): String =
    content.replace(Regex("""\*([^*\n]+)\*"""), "$1").trim()
