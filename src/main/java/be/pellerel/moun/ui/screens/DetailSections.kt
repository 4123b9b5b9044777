/*
 * Draws the sections of a recording's detail screen in Compose: summary or note body, transcript,
 * mind map, questions and notes, along with bottom sheets for new outputs, speaker naming and
 * share links. Each section receives a RecordingDetail and an AudioPlayer, and tapping a timestamp
 * calls player.seek, so the text follows playback. Screen state lives in remembered MutableState
 * holders that sections pass down to sheet content and to helper functions. Those helpers launch
 * network work in a composition-scoped coroutine and then either call a reload callback or write
 * the result back into the shared state. A markdown outline parser builds the Node tree that the
 * map section draws, and a run of small functions at the end read or write a single state value.
 */
package be.pellerel.moun.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.outlined.AccountTree
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.AppState
import be.pellerel.moun.data.Answer
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Format
import be.pellerel.moun.data.RecordingDetail
import be.pellerel.moun.data.RecordingOutput
import be.pellerel.moun.data.Segment
import be.pellerel.moun.data.Template
import be.pellerel.moun.data.TemplatesResponse
import be.pellerel.moun.data.iso
import be.pellerel.moun.recording.AudioPlayer
import be.pellerel.moun.ui.components.Field
import be.pellerel.moun.ui.components.FieldBox
import be.pellerel.moun.ui.components.FilterChip
import be.pellerel.moun.ui.components.GhostButton
import be.pellerel.moun.ui.components.IconOrbButton
import be.pellerel.moun.ui.components.MarkdownText
import be.pellerel.moun.ui.components.PrimaryButton
import be.pellerel.moun.ui.components.SectionTitle
import be.pellerel.moun.ui.components.ToggleChip
import be.pellerel.moun.ui.components.panel
import be.pellerel.moun.ui.components.rememberCamera
import be.pellerel.moun.ui.theme.Moun
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

/**
 * Shows a note's text and analysis through NoteBody; for any other recording it shows one summary,
 * with its actions, decisions and open questions. A picker appears when several summaries exist,
 * and a sheet requests another summary once the recording is ready.
 */
@Composable
fun SummarySection(d: RecordingDetail, player: AudioPlayer, reload: suspend () -> Unit) {
    // Null means no explicit pick, so the first summary is shown. If the picked id disappears
    // after a reload, the lookup at the selection step fails and falls back to the first summary.
    var selectedId by remember { mutableStateOf<Int?>(null) }
    var showNewSheet by remember { mutableStateOf(false) }
    // Set by Actions through its onMessage callback and shown under the section. It persists
    // across recompositions until another message replaces it.
    var notice by remember { mutableStateOf<String?>(null) }
    // Scope bound to this composition, used so that the reload after requesting a new summary runs
    // as a coroutine.
    val scope = rememberCoroutineScope()

    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        if (d.isNote) {
            NoteBody(d)
        } else {
            // Example: summaries with ids 4 and 7 and selectedId 9 give no match, so summary 4 is
            // shown. With no summaries at all, selected is null.
            val selected = d.summaries.find { it.id == selectedId } ?: d.summaries.firstOrNull()
            // The dropdown appears only with two or more summaries, because with one there is
            // nothing to switch to.
            if (d.summaries.size > 1) {
                var menu by remember { mutableStateOf(false) }
                Box {
                    FieldBox(modifier = Modifier.fillMaxWidth(), onClick = { menu = true }) {
                        Text(selected?.title ?: "Résumé", Modifier.weight(1f), color = Moun.ink, maxLines = 1)
                        Text("${d.summaries.size} résumés", color = Moun.muted, fontSize = 12.5.sp)
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // Each menu entry gets " …" appended while that summary's status is
                        // "pending". Picking an entry stores its id and closes the menu.
                        d.summaries.forEach { s ->
                            DropdownMenuItem(
                                text = { Text(s.title + if (s.status == "pending") " …" else "") },
                                onClick = { selectedId = s.id; menu = false },
                            )
                        }
                    }
                }
            }

            when {
                // The null case comes first, so the later branches can read selected's status and
                // error without null checks. The wording depends on whether the recording's status
                // is "ready".
                selected == null -> Text(
                    if (d.status == "ready") "Pas encore de compte rendu." else "Le compte rendu suivra la transcription.",
                    color = Moun.muted,
                )
                // A pending or failed summary shows only a status line. Actions, decisions and
                // questions appear only in the else branch.
                selected.status == "pending" -> Text("Rédaction de « ${selected.title} »…", color = Moun.muted)
                // A failed summary without an error message shows "?" after the label.
                selected.status == "failed" -> Text("Résumé en échec : ${selected.error ?: "?"}", color = Moun.danger)
                else -> {
                    // Timestamps inside the markdown call onSeek, which moves the player to that
                    // second.
                    MarkdownText(selected.contentMd, onSeek = { player.seek(it) })
                    // Actions draws nothing when this summary has no actions. Its messages land in
                    // notice.
                    Actions(d, selected) { notice = it }
                    // Decisions and open questions appear only when present and non-empty. Each
                    // item becomes one "- " markdown bullet line, so a list ["A", "B"] renders as
                    // two bullets.
                    selected.data?.decisions?.takeIf { it.isNotEmpty() }?.let {
                        SectionTitle("Décisions")
                        MarkdownText(it.joinToString("\n") { s -> "- $s" })
                    }
                    selected.data?.questions?.takeIf { it.isNotEmpty() }?.let {
                        SectionTitle("Questions ouvertes")
                        MarkdownText(it.joinToString("\n") { s -> "- $s" })
                    }
                }
            }
            // Another summary can be requested only while the recording's status is "ready".
            if (d.status == "ready") {
                GhostButton("Un autre résumé", { showNewSheet = true }, icon = Icons.Outlined.Add)
            }
        }
        // Shown for notes as well, although only the summary path's Actions sets it.
        notice?.let { Text(it, color = Moun.accent, fontSize = 13.sp) }
    }

    // The sheet sits outside the Column so it is not laid out inside the section. On success,
    // onDone launches reload in this section's scope.
    if (showNewSheet) {
        NewOutputSheet(d.id, "summary", { showNewSheet = false }, { scope.launch { reload() } })
    }
}

/**
 * Note view: all segments joined into one selectable paragraph, then the events and tasks derived
 * from the note.
 */
@Composable
private fun NoteBody(detail: RecordingDetail) {
    // With no segments yet, a busy recording shows that transcription is running; otherwise it
    // shows that nothing was heard.
    if (detail.segments.isEmpty()) {
        Text(
            if (detail.isBusy) "Transcription en cours…" else "Rien n'a été entendu.",
            color = Moun.muted,
        )
    } else {
        // Segment texts are joined with single spaces, so the note reads as continuous text
        // without timestamps or speakers.
        SelectionContainer {
            Text(
                detail.segments.joinToString(" ") { it.text },
                color = Moun.ink,
                fontSize = 17.sp,
                lineHeight = 25.sp,
            )
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionTitle("Ce qui a été noté")
        // Branch order matters: transcription or a missing analysis comes first, then "queued" or
        // "applying", then the empty case. The when has no else, so when events or tasks exist no
        // status line is drawn and only the lists below appear.
        when {
            detail.isBusy || detail.analysis == null ->
                Text("L'analyse suivra la transcription.", color = Moun.muted)
            detail.analysis == "queued" || detail.analysis == "applying" ->
                Text("Analyse en cours…", color = Moun.muted)
            detail.derived.tasks.isEmpty() && detail.derived.events.isEmpty() ->
                Text(
                    "Aucune date ni tâche dans cette note. Elle reste dans ta mémoire et l'assistant la retrouvera.",
                    color = Moun.muted,
                    fontSize = 14.sp,
                )
        }
        // Each event line is its title, a comma, and the formatted day, with " à " and the time
        // added unless the event is all-day. An all-day event therefore shows only title and day.
        detail.derived.events.forEach { IconLine(Icons.Outlined.CalendarMonth, it.title + ", " + iso(it.startsAt)!!.let { date -> Format.day(date) + (if (it.allDay) "" else " à " + Format.time(date)) }) }
        // A task with status "done" gets a check icon and any other status an empty circle. Kind
        // "promise" adds a "Promesse : " prefix, and a due day is appended only when iso parses
        // dueAt.
        detail.derived.tasks.forEach { IconLine(if (it.status == "done") Icons.Outlined.CheckCircle else Icons.Outlined.Circle, (if (it.kind == "promise") "Promesse : " else "") + it.title + (iso(it.dueAt)?.let { due -> ", " + Format.day(due) } ?: "")) }
    }
}

/**
 * One row of an icon and a text. The icon is top-aligned and pushed down 2dp inside its 18dp box,
 * so it stays at the first line when the text wraps.
 */
@Composable
private fun IconLine(icon: ImageVector, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Icon(icon, null, Modifier.size(18.dp).padding(top = 2.dp), tint = Moun.accent)
        Text(text, color = Moun.ink, fontSize = 15.sp)
    }
}

// Lists the follow-up actions of a recording with their task status and lets the user
// add the selected ones to the tasks.
@Composable
private fun Actions(
    detail: RecordingDetail,
    output: RecordingOutput,
    onMessage: (String) -> Unit,
) {
    // A null data object and a null action list both give an empty list. The function then returns
    // at once and draws nothing.
    val actions = output.data?.actions.orEmpty()
    if (actions.isEmpty()) return
    // Scope for sending the selected actions to the tasks.
    val scope = rememberCoroutineScope()

    // Cochez celles à ajouter aux tâches (toutes par défaut). On repart des non
    // pointées dès qu'une nouvelle sortie arrive.
    val selected = remember(output.id) {
        // The list stores positions in actions, not task ids, and it is rebuilt whenever output.id
        // changes. Example: actions [already added, new, new] start as selection [1, 2].
        mutableStateListOf<Int>().apply {
            addAll(actions.indices.filter { actions[it].taskId == null })
        }
    }
    // True when every action already has a taskId. In that case the footer shows a confirmation
    // instead of the add button.
    val allAdded = actions.none { it.taskId == null }
    // The number of actions still awaiting triage. It drives the "Trier" link and the inbox
    // footer.
    val proposed = actions.count { it.taskStatus == "proposed" }

    Column(
        modifier = Modifier.fillMaxWidth().panel(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionTitle("Actions à suivre", modifier = Modifier.weight(1f))
            // "Trier" appears only while something is proposed. Tapping it sets the shared
            // AppState.showInbox flag, which opens the inbox outside this section.
            if (proposed > 0) {
                Text(
                    text = "Trier",
                    color = Moun.accent,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .clickable { AppState.showInbox.value = true }
                        .padding(start = 8.dp),
                )
            }
        }
        actions.forEachIndexed { index, action ->
            val isAdded = action.taskId != null
            // An action that is already added always counts as checked, whatever the selection
            // list holds.
            val isChecked = isAdded || index in selected
            val isSuggestion = action.taskStatus == "proposed"
            val isCancelled = action.taskStatus == "cancelled"
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !isAdded) {
                        // Toggles this position in the selection. The row is not clickable once
                        // the action has a task, so added actions cannot be unticked.
                        if (index in selected) selected.remove(index) else selected.add(index)
                    },
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Icon priority: cancelled, then proposed, then checked. Example: a proposed
                // action that is already added shows the inbox icon, not a checkbox.
                val icon = when {
                    isCancelled -> Icons.Outlined.Block
                    isSuggestion -> Icons.Outlined.Inbox
                    isChecked -> Icons.Filled.CheckBox
                    else -> Icons.Filled.CheckBoxOutlineBlank
                }
                // Added actions take the ok colour ahead of checked ones, which separates tasks
                // already created from ones merely ticked for adding.
                val tint = when {
                    isCancelled -> Moun.muted
                    isSuggestion -> Moun.accent
                    isAdded -> Moun.ok
                    isChecked -> Moun.accent
                    else -> Moun.muted
                }
                Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(action.title, color = if (isCancelled) Moun.muted else Moun.ink)
                    // Owner and due date are joined with " · ", and null parts are dropped. Both
                    // present give "owner · due"; both null give an empty string and no text.
                    val meta = listOfNotNull(action.owner, action.due).joinToString(" · ")
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (meta.isNotEmpty()) {
                            Text(meta, color = Moun.muted, fontSize = 12.5.sp)
                        }
                        // The badge uses the accent colour for "proposed", the muted colour for
                        // "cancelled", and the ok colour for any other status, including null,
                        // drawn on a 12% tint of the same colour.
                        action.statusLabel?.let { label ->
                            val accent = when (action.taskStatus) {
                                "proposed" -> Moun.accent
                                "cancelled" -> Moun.muted
                                else -> Moun.ok
                            }
                            Text(
                                text = label,
                                color = accent,
                                fontSize = 11.5.sp,
                                modifier = Modifier
                                    .clip(CircleShape)
                                    .background(accent.copy(alpha = 0.12f))
                                    .padding(horizontal = 7.dp, vertical = 1.dp),
                            )
                        }
                    }
                }
            }
        }
        when {
            // Footer priority: pending triage first, then the all-added confirmation, then the add
            // button. One proposed action gives the singular sentence; two or more give "N actions
            // à trier dans la boîte.".
            proposed > 0 -> {
                val inboxLabel = if (proposed == 1) "1 action à trier dans la boîte."
                    else "$proposed actions à trier dans la boîte."
                Text(inboxLabel, color = Moun.muted, fontSize = 12.5.sp)
            }
            allAdded -> Text("Ajoutées aux tâches", color = Moun.ok, fontSize = 12.5.sp)
            else -> {
                // The count follows the live selection, and the button is disabled at zero.
                val label = "Ajouter aux tâches (${selected.size})"
                GhostButton(label, {
                    // The live selection list is handed over as is. Messages from the send go to
                    // onMessage, which SummarySection shows as its notice.
                    scope.launch { sendDetailActions(detail, output, selected, onMessage) }
                }, enabled = selected.isNotEmpty())
            }
        }
    }
}

/**
 * Adds the value when absent and removes it when present, the same toggle the action rows apply to
 * their positions.
 */
private fun toggleSelection(list: SnapshotStateList<Int>, id: Int) {
    if (list.contains(id)) list.remove(id) else list.add(id)
}

/**
 * Starts sendOutputActions in the given scope and returns without waiting for it.
 */
private fun launchActionForOutput(
    scope: CoroutineScope,
    detail: RecordingDetail,
    output: RecordingOutput,
    excluded: SnapshotStateList<Int>,
    reload: () -> Unit
) {
    scope.launch {
        sendOutputActions(detail, output, excluded, reload)
    }
}

/** Sends the output's actions that are not [excluded] to the tasks, then reloads. */
private suspend fun sendOutputActions(detail: RecordingDetail, output: RecordingOutput, excluded: SnapshotStateList<Int>, reload: () -> Unit) {
    // Builds the inverse of excluded over the action positions. Example: three actions with
    // excluded [1] give [0, 2]. A missing data object or action list gives an empty list.
    val picked = mutableStateListOf<Int>().apply { addAll(output.data?.actions.orEmpty().indices.filter { it !in excluded }) }
    // The message callback is empty, so any message from this send is dropped. reload runs only
    // after sendDetailActions returns.
    sendDetailActions(detail, output, picked) { }
    reload()
}

/**
 * Creates the sheet's state (templates, chosen template key, free-text goal, error) and hands it
 * to NewOutputSheetContent. In the calls shown, kind is "summary" or "mindmap".
 */
@Composable
fun NewOutputSheet(recordingId: Int, kind: String, onClose: () -> Unit, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val templates = remember { mutableStateOf<List<Template>>(emptyList()) }
    // Holds the chosen template key. A radio shows as selected only when a loaded template has
    // exactly this key.
    val segment = remember { mutableStateOf("reunion") }
    val query = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // Load the templates once; a failed request leaves the list empty.
    LaunchedEffect(Unit) { runCatching { val s = Api.raw(Api.authorized("api/m/templates", emptyMap()).get().build()); templates.value = Api.json.decodeFromString(TemplatesResponse.serializer(), s).templates } }
    // skipPartiallyExpanded opens the sheet fully at once. Dismissing calls onClose, and the
    // caller drops the sheet by clearing its flag.
    ModalBottomSheet(onDismissRequest = onClose, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Color(0xFF12161D)) { NewOutputSheetContent(recordingId, kind, templates, segment, query, error, scope, onDone, onClose) }
}

// Content of the bottom sheet used to create a new output (summary or mind map).
@Composable
private fun ColumnScope.NewOutputSheetContent(
    recordingId: Int,
    kind: String,
    templates: MutableState<List<Template>>,
    selectedKey: MutableState<String>,
    fieldValue: MutableState<String>,
    errorMessage: MutableState<String?>,
    scope: CoroutineScope,
    onGenerated: () -> Unit,
    onDismiss: () -> Unit
) {
    // Horizontal and bottom padding are added around navigationBarsPadding, so the button stays
    // clear of the system navigation bar.
    Column(
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .navigationBarsPadding()
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Any kind other than "summary" gets the mind-map title, field label and placeholder.
        Text(if (kind == "summary") "Nouveau résumé" else "Carte mentale", color = Moun.ink, fontSize = 18.sp, fontWeight = FontWeight.Medium)

        // Template radios appear only for summaries. For a mind map, the key state still goes to
        // submitNewOutput, holding whatever value it had.
        if (kind == "summary") {
            SectionTitle("Modèle")
            Column {
                // While the templates are loading, or after a failed load, the list is empty and
                // no radio is drawn.
                templates.value.forEach { template ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { selectedKey.value = template.key }
                            .padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = selectedKey.value == template.key,
                            onClick = { selectedKey.value = template.key },
                            colors = RadioButtonDefaults.colors(selectedColor = Moun.accent)
                        )
                        Column {
                            Text(template.name, color = Moun.ink)
                            // A description line is drawn only when it is non-empty.
                            if (template.description.isNotEmpty()) {
                                Text(template.description, color = Moun.muted, fontSize = 12.5.sp)
                            }
                        }
                    }
                }
            }
        }

        // The field stays optional; an empty value is passed on as it is.
        SectionTitle(if (kind == "summary") "Objectif (facultatif)" else "Angle (facultatif)")
        Field(
            fieldValue.value,
            { fieldValue.value = it },
            if (kind == "summary") "Pour le client, en anglais, la partie budget…" else "Par client, par action…",
            Modifier.fillMaxWidth()
        )

        // Set by submitNewOutput when a request fails, and cleared by the next tap on "Rédiger".
        errorMessage.value?.let { Text(it, color = Moun.danger) }

        PrimaryButton("Rédiger", {
            // Clears the previous failure before each new request, so a message only shows while
            // the latest attempt has set it.
            errorMessage.value = null
            // submitNewOutput receives both callbacks and the states. The sheet stays open until
            // it calls onDismiss.
            scope.launch { submitNewOutput(recordingId, kind, onGenerated, onDismiss, selectedKey, fieldValue, errorMessage) }
        }, Modifier.fillMaxWidth())
    }
}

// ── Sections ────────────────────────────────────────────────────────────────

@Composable
fun TranscriptSection(
    d: RecordingDetail,
    player: AudioPlayer,
    reload: suspend () -> Unit,
) {
    // Collecting the player's time recomposes the section as playback moves, which keeps the
    // current-segment highlight up to date.
    val time by player.time.collectAsState()
    val scope = rememberCoroutineScope()
    var search by remember { mutableStateOf("") }
    // The same holder is read through the sheetSpeaker delegate and passed as a MutableState to
    // the rename action and the sheet, so clearing it anywhere closes the sheet.
    val editingKey = remember { mutableStateOf<String?>(null) }
    var sheetSpeaker by editingKey
    // The draft name is shared the same way, by delegate here and by holder in the sheet.
    val nameDraft = remember { mutableStateOf("") }
    var draft by nameDraft
    // The contact switch is shared with the sheet, and launchNaming resets it after naming.
    val createContact = remember { mutableStateOf(false) }

    val speakers = d.speakerKeys
    val segments = d.segments
    // The last segment whose start is at or before the playback time. When segments are in start
    // order, starts 0, 12 and 30 with time 15 pick the segment at 12. Before the first start the
    // result is null and nothing is highlighted.
    val currentOrd = segments.lastOrNull { it.startS <= time }?.ord

    fun tint(key: String): Color = speakerTint(speakers, key)

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Speaker renaming buttons.
        if (speakers.size > 1) {
            // Rename buttons appear only when the recording has more than one speaker key. Each
            // button is tinted with that speaker's colour.
            SectionTitle("Intervenants")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A tap stores the key, which opens the sheet, and prefills the draft with the
                // speaker's current display name.
                speakers.forEach { key ->
                    GhostButton(
                        d.speakerName(key),
                        onClick = { sheetSpeaker = key; draft = d.speakerName(key) },
                        icon = Icons.Outlined.Edit,
                        iconColor = tint(key),
                    )
                }
            }
        }

        Field(
            search,
            { search = it },
            "Chercher dans la transcription",
            Modifier.fillMaxWidth(),
        )

        // Only an explanation. The filter below still runs and simply draws no rows.
        if (d.segments.isEmpty()) {
            Text(
                if (d.isBusy) "Transcription en cours…" else "Pas de transcription.",
                color = Moun.muted,
            )
        }

        val q = search
        // A blank query keeps every segment. Otherwise a segment matches when its text or its
        // speaker's display name contains the query, ignoring case, so "anne" matches segments
        // spoken by "Anne".
        val shown = d.segments.filter {
            q.isBlank() || it.text.contains(q, true) || d.speakerName(it.speaker).contains(q, true)
        }
        shown.forEach { seg ->
            val isCurrent = seg.ord == currentOrd
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (isCurrent) Moun.accent.copy(alpha = 0.10f) else Color.Transparent)
                    .clickable { player.seek(seg.startS) }
                    .padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The clock sits in a fixed 46dp column, so segment texts start at the same x.
                Text(
                    Format.clock(seg.startS),
                    color = Moun.muted,
                    fontSize = 12.5.sp,
                    modifier = Modifier.width(46.dp),
                )
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Notes have no speakers to show, so only the clock and text are drawn.
                    if (!d.isNote) {
                        Text(
                            d.speakerName(seg.speaker),
                            color = tint(seg.speaker),
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                    Text(seg.text, color = Moun.ink, fontSize = 15.5.sp)
                }
            }
        }

        Text(
            "Pour corriger le texte mot à mot, ouvre l'enregistrement dans le dashboard.",
            color = Moun.muted,
            fontSize = 12.sp,
        )
    }

    // The sheet stays open while a speaker key is set. Dismissing or naming clears the key.
    sheetSpeaker?.let { key ->
        ModalBottomSheet(onDismissRequest = { sheetSpeaker = null }, containerColor = Color(0xFF12161D)) {
            // The sheet's onNamed callback builds a SpeakerRenameAction from reload, the renamed
            // detail copy made by launchNaming, the key and the shared states, then runs it.
            SpeakerNamingSheet(d, key, scope, { SpeakerRenameAction(reload, it, key, nameDraft, createContact, editingKey).run() }, nameDraft, createContact, editingKey)
        }
    }
}

// ── Support ─────────────────────────────────────────────────────────────────

private val speakerPalette = Moun.speakerTints

/** A stable colour per speaker of this recording. */
fun speakerTint(all: List<String>, key: String): Color {
    // A key that is not in the list gets index -1 and falls back to the first colour.
    val i = all.indexOf(key)
    // Indices wrap around the palette. Example: with five tints, index 6 uses tint 1.
    return speakerPalette[(if (i < 0) 0 else i) % speakerPalette.size]
}

// ── TRANSCRIPTION ───────────────────────────────────────────

private fun transcriptSectionTint(order: List<String>, key: String?): Color {
    // Same colour rule as speakerTint, but it also accepts a null key. Null or an unknown key
    // gives indexOf -1, which is raised to 0.
    val i = order.indexOf(key).coerceAtLeast(0) % Moun.speakerTints.size
    return Moun.speakerTints[i]
}

// ── SPEAKER-NAMING SHEET ────────────────────────────────────

/** Opens the naming sheet for a speaker, prefilled with its current name. */
private fun selectSpeaker(key: String, detail: RecordingDetail, editingKey: MutableState<String?>, nameDraft: MutableState<String>) {
    // Setting the key opens the sheet wherever editingKey drives it.
    editingKey.value = key
    // Prefills from the speaker's stored name, not from speakerName. A speaker with no entry or a
    // null name gives an empty draft.
    val label = detail.speakers.firstOrNull { it.key == key }?.name.orEmpty()
    nameDraft.value = label
}

/** Move the player head to the start of a segment. */
private fun seekToSegment(player: AudioPlayer, seg: Segment) {
    // Moves the player to the segment's start second.
    player.seek(seg.startS)
}

/** Content of the bottom sheet used to name a speaker. */
@Composable
private fun ColumnScope.SpeakerNamingSheet(
    detail: RecordingDetail,
    key: String,
    scope: CoroutineScope,
    onNamed: suspend (RecordingDetail) -> Unit,
    nameDraft: MutableState<String>,
    createContact: MutableState<Boolean>,
    editingKey: MutableState<String?>,
) {
    // The header shows the current display name, while the field below edits the draft held in
    // nameDraft.
    Column(
        Modifier.padding(horizontal = 20.dp).navigationBarsPadding().padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(detail.speakerName(key), color = Moun.ink, fontSize = 18.sp, fontWeight = FontWeight.Medium)
        Field(nameDraft.value, { nameDraft.value = it }, "Nom", Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The switch writes createContact, which the rename action reads when it runs.
            Text("Cr\u00e9er ou compl\u00e9ter la fiche contact", Modifier.weight(1f), color = Moun.ink)
            Switch(
                createContact.value,
                { createContact.value = it },
                colors = SwitchDefaults.colors(checkedTrackColor = Moun.accent),
            )
        }
        // First sentence spoken by this speaker, as a reminder of who it is.
        detail.segments.firstOrNull { it.speaker == key }?.let { seg ->
            Text(
                "Premi\u00e8re phrase \u00e0 ${Format.clock(seg.startS)} : \u00ab ${seg.text.take(120)} \u00bb",
                color = Moun.muted,
                fontSize = 12.5.sp,
            )
        }
        // Shown as information only; nothing in this sheet acts on it.
        Text(
            "Sa voix sera reconnue dans les prochains enregistrements.",
            color = Moun.muted,
            fontSize = 12.5.sp,
        )
        // launchNaming does the work in the shared scope, so the button returns at once.
        PrimaryButton(
            "Nommer",
            { launchNaming(scope, onNamed, detail, key, nameDraft, createContact, editingKey) },
            Modifier.fillMaxWidth(),
        )
    }
}

/** Applies the chosen name to the speaker and closes the sheet. */
private fun launchNaming(
    scope: CoroutineScope,
    onNamed: suspend (RecordingDetail) -> Unit,
    detail: RecordingDetail,
    key: String,
    nameDraft: MutableState<String>,
    createContact: MutableState<Boolean>,
    editingKey: MutableState<String?>,
) {
    // onNamed receives a copy of the detail in which only the speaker with this key has the
    // trimmed draft as its name. Example: "  Anne " is stored as "Anne".
    scope.launch {
        onNamed(detail.copy(speakers = detail.speakers.map { if (it.key == key) it.copy(name = nameDraft.value.trim()) else it }))
        // These run only after onNamed returns. Then the switch is reset and clearing the key
        // closes the sheet.
        createContact.value = false
        editingKey.value = null
    }
}

/** Construit l'arbre d'un plan markdown ; la racine prend le titre `# ` ou, à défaut, [fallbackTitle]. */
internal fun parseMap(md: String, fallbackTitle: String): Node {
    // The root starts with the fallback title. Each "# " line later overwrites it, so the last
    // such line wins.
    val root = Node(fallbackTitle)
    // Holds (depth, node) pairs along the path from the root to the last added node. Its top is
    // where the next deeper line attaches.
    val stack = ArrayList<Pair<Int, Node>>()
    for (raw in md.split("\n")) {
        if (raw.isBlank()) continue
        // A tab counts as two spaces, so one tab of indent equals one bullet level.
        val expanded = raw.replace("\t", "  ")
        val line = expanded.trim()
        // Only "# " with a space becomes the title. "#title" matches neither pattern and is
        // skipped.
        if (line.startsWith("# ")) { root.text = line.drop(2); continue }   // titre
        // Headings of two to six hashes followed by whitespace. Their depth is hash count minus
        // two: "##" gives 0 and "######" gives 4.
        val head = Regex("""^(#{2,6})\s+""").find(line)
        val bul  = Regex("""^[-*]\s+""").find(line)
        val (depth, text) = when {
            head != null -> (head.groupValues[1].length - 2) to line.substring(head.range.last + 1)
            // Bullet depth comes from the untrimmed line: leading spaces divided by 2, plus 1. "-
            // a" gives 1, and four spaces give 3. Odd indents round down, so three spaces give 2.
            // Lines that are neither headings nor bullets are skipped by the else branch.
            bul != null  -> (expanded.takeWhile { it == ' ' }.length / 2 + 1) to line.substring(bul.range.last + 1)
            else -> continue
        }
        // Pops entries at the same or a greater depth, so the new node attaches to the nearest
        // shallower one. Example: "## A" (0), "- b" (1), "- c" (1): c pops b and joins A beside
        // it.
        while (stack.isNotEmpty() && stack.last().first >= depth) stack.removeAt(stack.size - 1)
        val n = Node(text)
        (stack.lastOrNull()?.second ?: root).children.add(n)
        // Pushed after attaching, so later deeper lines become its children.
        stack.add(depth to n)
    }
    return root
}

/**
 * Shows the first map whose status is "ready" as a collapsible tree, a progress line when only
 * pending maps exist, or an explanation. A sheet requests a new map once the recording is ready.
 */
@Composable
fun MapSection(
    detail: RecordingDetail,
    player: AudioPlayer,
    reload: suspend () -> Unit,
) {
    var showing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        val content = detail.maps.firstOrNull { it.status == "ready" }
        if (content != null) {
            // The parse is cached per map id. A later change to the markdown or the recording
            // title under the same id does not re-parse.
            val tree = remember(content.id) { parseMap(content.contentMd, detail.title) }
            // The root's text is the "# " title from the markdown, or the recording title when the
            // markdown has none.
            Text(tree.text, fontSize = 18.sp, fontWeight = FontWeight.Medium, color = Moun.ink)
            tree.children.forEach { node ->
                NodeView(node, 0) { sec -> player.seek(sec) }
            }
        } else if (detail.maps.any { it.status == "pending" }) {
            // Reached only when no map is ready but at least one is pending.
            Text("Construction de la carte…", color = Moun.muted)
        } else {
            Text(
                "Les thèmes, décisions et chiffres de la conversation, en arbre. Chaque branche renvoie à sa minute.",
                color = Moun.muted,
            )
        }
        // The button reads "Construire la carte" when no map exists at all, including failed ones,
        // and "Nouvelle carte" otherwise.
        if (detail.status == "ready") {
            GhostButton(
                if (detail.maps.isEmpty()) "Construire la carte" else "Nouvelle carte",
                { showing = true },
                icon = Icons.Outlined.AccountTree,
            )
        }
    }
    // Uses the same sheet as summaries with kind "mindmap", so no template picker is shown. onDone
    // reloads in this section's scope.
    if (showing) {
        NewOutputSheet(
            detail.id, "mindmap",
            { showing = false },
            { scope.launch { reload() } },
        )
    }
}

/**
 * Draws one node and then, while expanded, its children one level deeper with an 18dp indent. Each
 * node keeps its own expanded flag, starting open.
 */
@Composable
private fun NodeView(node: Node, depth: Int, seek: (Double) -> Unit) {
    var expanded by remember { mutableStateOf(true) }
    // Un nœud avec horodatage affiche l'heure ; l'heure est cliquable pour
    // « rembobiner » la lecture jusqu'à ce jalon.
    val clockRegex = Regex("\\[(\\d{1,2}:\\d{2}(?::\\d{2})?)]\\s*$")
    // Takes a trailing [m:ss] or [h:mm:ss] tag. Example: "Budget [12:30]" yields "12:30". A tag
    // that is not at the end of the text is ignored.
    val clock = clockRegex.find(node.text)?.groupValues?.get(1)
    // Strips that same trailing tag and the spaces before it, so the example's label becomes
    // "Budget".
    val label = node.text.replace(Regex("\\s*\\[\\d{1,2}:\\d{2}(?::\\d{2})?]\\s*$"), "")
    Column(
        Modifier.padding(vertical = if (depth == 0) 4.dp else 0.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A node with children gets a chevron, turned 90° while expanded, that toggles the
            // flag. A leaf gets a 5dp dot coloured by depth, wrapping around the speaker tints.
            if (node.children.isNotEmpty()) {
                Icon(
                    Icons.Outlined.ChevronRight,
                    contentDescription = if (expanded) "Replier" else "Déplier",
                    tint = Moun.muted,
                    modifier = Modifier
                        .size(16.dp)
                        .rotate(if (expanded) 90f else 0f)
                        .clickable { expanded = !expanded },
                )
            } else {
                Box(
                    Modifier
                        .size(5.dp)
                        .clip(CircleShape)
                        .background(Moun.speakerTints[depth % Moun.speakerTints.size]),
                )
            }
            Text(
                label,
                color = Moun.ink,
                fontSize = if (depth == 0) 16.sp else 15.sp,
                fontWeight = if (depth == 0) FontWeight.Medium else FontWeight.Normal,
                modifier = Modifier.weight(1f, fill = false),
            )
            if (clock != null) {
                Text(
                    clock,
                    color = Moun.accent,
                    fontSize = 12.5.sp,
                    modifier = Modifier.clickable {
                        // When parseClock returns null, the tap does nothing.
                        Format.parseClock(clock)?.let(seek)
                    },
                )
            }
        }
        // Collapsing only hides the children. Their subtrees and expanded flags stay in the node's
        // own state.
        if (expanded) {
            Column(
                Modifier.padding(start = 18.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                for (child in node.children) NodeView(child, depth + 1, seek)
            }
        }
    }
}

// Question section of a recording: suggested questions while nothing has been asked,
// the asked turns with their answers, and the question field with its send button.
@Composable
fun AskSection(recordingId: Int, player: AudioPlayer) {
    // Scope in which each question's request runs.
    val scope = rememberCoroutineScope()
    // The turns live only in this composition and start empty each time the section is entered.
    val turns = remember { mutableStateListOf<AskTurn>() }
    val input = remember { mutableStateOf("") }
    // The same holders are read through delegates here and passed whole to submitQuestion, which
    // clears the input and toggles busy.
    var question by input
    val busy = remember { mutableStateOf(false) }
    val loading by busy

    val suggestions = listOf(
        "Qu'est-ce qui a été décidé ?",
        "Qui doit faire quoi ?",
        "Quels chiffres ont été donnés ?",
        "Quels points restent flous ?",
    )

    // Ignores a tap while a request is running or when the text is blank. This local ask shadows
    // the top-level one by taking only the question.
    fun ask(q: String) {
        if (loading || q.isBlank()) return
        submitQuestion(q, turns, scope, input, busy, recordingId)
    }

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // The suggestion buttons disappear once the first question is added.
        if (turns.isEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                suggestions.forEach { q -> GhostButton(q, { ask(q) }) }
            }
        }

        // Each turn shows its question in a right-aligned bubble, followed by the outcome.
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
                    // The error is checked before the answer. A turn with neither is still
                    // waiting, so the reading line shows.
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
            // The button stays disabled during a request and for a blank question, matching the
            // guard in the local ask.
            IconOrbButton(
                icon = Icons.Filled.ArrowUpward,
                cd = "Demander",
                onClick = { ask(question) },
                enabled = !loading && question.isNotBlank(),
            )
        }
    }
}

/* ------------------------------ AskSection ------------------------------ */

private fun currentInput(state: MutableState<String>): String = state.value

/**
 * Returns the current busy flag.
 */
private fun currentBusy(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes the busy flag.
 */
private fun setBusy(state: MutableState<Boolean>, busy: Boolean) { state.value = busy }

private fun submitQuestion(
    question: String,
    turns: SnapshotStateList<AskTurn>,
    scope: CoroutineScope,
    input: MutableState<String>,
    busy: MutableState<Boolean>,
    recordingId: Int,
) {
    // Passes the arguments on to ask, with the question moved to the last position.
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
    // A question that is blank after trimming returns before any state changes.
    val q = question.trim()
    if (q.isEmpty()) return
    // The input is cleared and busy set before the request, so the send button disables at once.
    input.value = ""
    busy.value = true
    // Only answered turns are sent back as conversation history.
    val history = turns.mapNotNull { t -> t.a?.let { mapOf("q" to t.q, "a" to it.plainText) } }
    // Added after history is built, so the new question is not part of its own history.
    turns.add(AskTurn(q = q))
    // The coroutine later replaces this slot. In this file, turns are only ever appended, so the
    // index still points at the same turn when the response arrives.
    val idx = turns.size - 1
    scope.launch {
        // The body carries the trimmed question, a single-element list of recording ids, and the
        // history. The raw response is decoded as Answer.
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
            // Any exception, including a decode failure, becomes the turn's error, with "Erreur"
            // used when it has no message.
            AskTurn(q = q, error = e.message ?: "Erreur")
        }
        // Reached after success or a caught failure; a failure is kept as the turn's error.
        busy.value = false
    }
}

/**
 * Shows the answer's plain text as selectable text, followed by the cited transcript passages,
 * each of which seeks the player when tapped.
 */
@Composable
private fun AnswerView(
    answer: Answer,
    player: AudioPlayer,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SelectionContainer {
            Text(answer.plainText, color = Moun.ink, fontSize = 15.5.sp)
        }

        // citations dédupliquées, dans l'ordre d'apparition
        val cits = buildList {
            // Citations are kept by ord, and only the first one for each ord is added. Example:
            // parts citing ords 3 and 5, then 3 again, give [3, 5].
            val seen = HashSet<Int>()
            answer.parts.forEach { p ->
                p.citations.forEach { c -> if (seen.add(c.ord)) add(c) }
            }
        }
        if (cits.isNotEmpty()) {
            Row {
                // A 1dp wide box with the line colour, drawn before the citation column.
                Box(Modifier.width(1.dp).padding(vertical = 2.dp).background(Moun.line))
                Column(Modifier.padding(start = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    cits.forEach { c ->
                        Row(
                            Modifier.clickable { player.seek(c.startS) },
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Each row is the clock of the cited passage, then its speaker and
                            // quote in guillemets.
                            Text(Format.clock(c.startS), color = Moun.accent, fontSize = 12.5.sp)
                            Text(
                                "${c.speaker} : « ${c.quote} »",
                                color = Moun.muted,
                                fontSize = 13.5.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

// Notes section of the recording detail screen: the note field, the highlight switch,
// the add and photo buttons, and the list of notes.
@Composable
fun NotesSection(detail: RecordingDetail, player: AudioPlayer, reload: suspend () -> Unit) {
    // Scope for saving notes and photos.
    val scope = rememberCoroutineScope()
    // Player time, read here only for the label of the attach switch.
    val time by player.time.collectAsState()
    val text = remember { mutableStateOf("") }
    var note by text
    // The attach switch starts on. The same holder is passed as pin to submitNote and submitPhoto.
    val pin = remember { mutableStateOf(true) }
    var highlight by pin
    // Busy flag that submitNote is given, which disables the add button while saving.
    val busy = remember { mutableStateOf(false) }
    val saving by busy
    val error = remember { mutableStateOf<String?>(null) }
    var err by error
    // rememberCamera hands the captured bytes to this callback. The earlier error is cleared
    // before submitPhoto runs.
    val pickPhoto = rememberCamera { bytes ->
        scope.launch {
            err = null
            submitPhoto(detail, bytes, player, reload, pin, error)
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Field(note, { note = it }, "Une précision, un contexte", modifier = Modifier.fillMaxWidth(), singleLine = false, maxLines = 6)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label follows playback, so it shows the time a note would be attached to at that
            // moment.
            Text("Attacher à ${Format.clock(time)}", modifier = Modifier.weight(1f), color = Moun.ink, fontSize = 14.sp)
            Switch(checked = highlight, onCheckedChange = { highlight = it },
                colors = SwitchDefaults.colors(checkedTrackColor = Moun.accent))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Enabled only for a non-blank note while no save is running. The error is cleared
            // before each attempt.
            PrimaryButton("Ajouter la note", onClick = {
                scope.launch {
                    err = null
                    // The time comes from the player at click time, and the switch decides whether
                    // the note is attached to it.
                    submitNote(detail, reload, busy, player, text, pin, error)
                }
            }, enabled = note.isNotBlank() && !saving)
            // Opens the camera through the launcher from rememberCamera.
            GhostButton("Photo", onClick = pickPhoto, icon = Icons.Outlined.CameraAlt)
        }

        err?.let { Text(it, color = Moun.danger) }

        // This hint appears only while there are no notes.
        if (detail.notes.isEmpty()) {
            Text("Les notes et photos comptent dans les résumés, la carte et la recherche.", color = Moun.muted, fontSize = 14.sp)
        }
        for (n in detail.notes) {
            // A highlight row is tappable as a whole and seeks with a second argument of true. A
            // highlight without a body shows "Moment important".
            if (n.isHighlight) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                        .clickable { n.atS?.let { player.seek(it, true) } }.padding(vertical = 6.dp)) {
                    Icon(Icons.Outlined.Bookmark, null, Modifier.size(16.dp), tint = Moun.accent)
                    // A highlight without a time shows an empty clock, and tapping it does
                    // nothing.
                    Text(n.atS?.let(Format::clock).orEmpty(), color = Moun.accent, fontSize = 12.5.sp)
                    Text(n.body.ifEmpty { "Moment important" }, color = Moun.ink, fontSize = 14.5.sp)
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top,
                    modifier = Modifier.padding(vertical = 4.dp)) {
                    // On a regular note, only the clock is tappable, and only when the note has a
                    // time.
                    n.atS?.let { at ->
                        Text(Format.clock(at), color = Moun.accent, fontSize = 12.5.sp,
                            modifier = Modifier.clickable { player.seek(at) })
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Photo notes get a small photo heading above their body.
                        if (n.kind == "photo") {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                                Icon(Icons.Outlined.Image, null, Modifier.size(15.dp), tint = Moun.muted)
                                Text("Photo", color = Moun.muted, fontSize = 13.sp)
                            }
                        }
                        // The body line is drawn only when the body is non-empty.
                        if (n.body.isNotEmpty()) Text(n.body, color = Moun.ink)
                        // The media text is capped at six lines. Without it, photo notes show a
                        // reading-in-progress line and other notes show nothing extra.
                        n.mediaText?.let { Text(it, color = Moun.muted, fontSize = 13.sp, maxLines = 6) }
                            ?: run {
                                if (n.kind == "photo") {
                                    Text("Lecture de la photo en cours.", color = Moun.muted, fontSize = 12.5.sp)
                                }
                            }
                    }
                }
            }
        }
    }
}

// Bottom sheet for creating a share link: the sections to show and the expiry can be chosen.
@Composable
fun ShareLinkSheet(recordingId: Int, title: String, onClose: () -> Unit) {
    // This is read during composition because click lambdas cannot read LocalContext; shareSheetAction
    // needs it later.
    val context = LocalContext.current
    // This scope is cancelled when the sheet leaves composition, so a pending CreateShareLink stops if
    // the sheet is dismissed.
    val scope = rememberCoroutineScope()
    // Starts with only the summary section selected.
    val sections = remember { mutableStateListOf("summary") }
    // Expiry in days. 0 is the value of the "jamais" chip.
    val days = remember { mutableStateOf(30) }
    var expiryDays by days
    // Filled by CreateShareLink once a link is created. The link block appears only then.
    val url = remember { mutableStateOf<String?>(null) }
    val link by url
    // Filled by CreateShareLink when creation fails.
    val failure = remember { mutableStateOf<String?>(null) }
    val error by failure
    // Pairs of section key and label. The keys go to the request; the labels are only shown.
    val options = listOf("summary" to "Résumé", "transcript" to "Transcription", "mindmap" to "Carte mentale", "audio" to "Audio", "notes" to "Notes et photos")
    // The argument true is skipPartiallyExpanded, so the sheet opens fully, like the other sheets
    // in this file.
    ModalBottomSheet(onDismissRequest = onClose, sheetState = rememberModalBottomSheetState(true), containerColor = Color(0xFF12161D)) {
        Column(Modifier.padding(horizontal = 20.dp).navigationBarsPadding().padding(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Lien de partage", color = Moun.ink, fontSize = 18.sp, fontWeight = FontWeight.Medium)
            SectionTitle("Ce que la personne verra, sans compte")
            // A switch adds its key when turned on and removes it when turned off, so the list
            // keeps the order in which sections were switched on.
            options.forEach { (key, label) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(label, Modifier.weight(1f), color = Moun.ink)
                    Switch(
                        checked = sections.contains(key),
                        onCheckedChange = { if (it) sections.add(key) else sections.remove(key) },
                        colors = SwitchDefaults.colors(checkedTrackColor = Moun.accent),
                    )
                }
            }
            SectionTitle("Expire")
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each chip stores its number of days in expiryDays. The default of 30 preselects
                // the "30 jours" chip.
                listOf(1 to "24 h", 7 to "7 jours", 30 to "30 jours", 0 to "jamais").forEach { (n, label) ->
                    Box(
                        Modifier.clip(CircleShape).background(if (expiryDays == n) Moun.accent.copy(alpha = 0.18f) else Color.Transparent)
                            .clickable { expiryDays = n }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    ) { Text(label, color = if (expiryDays == n) Moun.accent else Moun.muted, fontSize = 13.sp) }
                }
            }
            // The link section appears only once CreateShareLink has reported a link.
            link?.let {
                // The link is selectable for copying by hand, and also shareable through the
                // system sheet.
                SectionTitle("Lien")
                SelectionContainer { Text(it, color = Moun.ink, fontSize = 13.sp) }
                // Uses the context captured during composition and the recording title as subject.
                GhostButton("Partager le lien", { shareSheetAction(context, title, it) })
            }
            // Shown together with any earlier link, since this sheet does not clear either one.
            error?.let { Text(it, color = Moun.danger) }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Closing just calls onClose. A running request stops when the scope leaves
                // composition.
                TextButton(onClick = onClose) { Text("Fermer", color = Moun.muted) }
                // Créer is disabled while no section is selected. The request fills either
                // link or error.
                PrimaryButton("Créer", { scope.launch { CreateShareLink(recordingId, sections, days, url, failure).send() } }, Modifier.weight(1f), sections.isNotEmpty())
            }
        }
    }
}

/**
 * Returns the held index.
 */
internal fun shareLinkIndexFrom(value: MutableState<Int>): Int = value.value

/**
 * Writes the given index into the holder.
 */
private fun setShareLinkIndex(value: MutableState<Int>, index: Int) {
    value.value = index
}

/**
 * Returns the held URL, which may be null.
 */
private fun shareLinkURLFrom(value: MutableState<String?>): String? = value.value

/**
 * Returns the held text, which may be null.
 */
private fun shareLinkTextFrom(value: MutableState<String?>): String? = value.value

/**
 * Passes the index to setShareLinkIndex.
 */
private fun selectShareLinkIndexAction(index: Int, value: MutableState<Int>) {
    setShareLinkIndex(value, index)
}

private fun shareSheetAction(context: Context, title: String, text: String) {
    // A plain-text ACTION_SEND intent, with the title as subject and the link as body.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, title)
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // The chooser, titled with the recording title, lets the user pick the target app every time.
    context.startActivity(Intent.createChooser(intent, title))
}

/**
 * Writes the index, which may be null, into the holder.
 */
private fun setSummaryIndex(value: MutableState<Int?>, index: Int?) {
    value.value = index
}

/**
 * Writes the summary text, which may be null.
 */
private fun setSummaryText(value: MutableState<String?>, text: String?) {
    value.value = text
}

/**
 * Replaces the whole template list in one write, so readers see the old list or the new one, never
 * a mix.
 */
private fun setTemplates(value: MutableState<List<Template>>, templates: List<Template>) {
    value.value = templates
}

/**
 * Writes the output title.
 */
private fun setOutputTitle(value: MutableState<String>, text: String) {
    value.value = text
}

/**
 * Writes the output notes.
 */
private fun setOutputNotes(value: MutableState<String>, text: String) {
    value.value = text
}

/**
 * Writes the output status, which may be null.
 */
internal fun setOutputStatus(value: MutableState<String?>, text: String?) {
    value.value = text
}

/**
 * Reads the current progress value from a read-only state.
 */
private fun downloadProgressFrom(value: State<Double>): Double = value.value

/**
 * Writes the query into a non-null string holder.
 */
private fun setTranscriptQueryFromField(value: MutableState<String>, text: String) {
    value.value = text
}

/**
 * Writes the query into a nullable holder, so null can be stored.
 */
internal fun setTranscriptQuery(value: MutableState<String?>, text: String?) {
    value.value = text
}

/**
 * Writes the copy message, which may be null.
 */
private fun setTranscriptCopyMessage(value: MutableState<String?>, text: String?) {
    value.value = text
}

/**
 * Writes the question text.
 */
private fun setQuestionText(value: MutableState<String>, text: String) {
    value.value = text
}

/**
 * Reads the current assistant progress from a read-only state.
 */
private fun assistantProgressFrom(value: State<Double>): Double = value.value

/**
 * Writes the notes title.
 */
internal fun setNotesTitle(value: MutableState<String>, text: String) {
    value.value = text
}

/**
 * Writes the notes error message, which may be null.
 */
internal fun setNotesErrorMessage(value: MutableState<String?>, text: String?) {
    value.value = text
}

/**
 * Writes the share link URL, which may be null.
 */
internal fun setShareLinkURL(value: MutableState<String?>, text: String?) {
    value.value = text
}

/**
 * Writes the share link text, which may be null.
 */
internal fun setShareLinkText(value: MutableState<String?>, text: String?) {
    value.value = text
}
