package be.pellerel.moun.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.KeyboardVoice
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import be.pellerel.moun.AppState
import be.pellerel.moun.Auth
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Format
import be.pellerel.moun.data.HomeData
import be.pellerel.moun.data.HomeEvent
import be.pellerel.moun.data.Me
import be.pellerel.moun.recording.RecordKind
import be.pellerel.moun.recording.Recorder
import be.pellerel.moun.recording.VoiceRecorder
import be.pellerel.moun.ui.components.Dot
import be.pellerel.moun.ui.components.Field
import be.pellerel.moun.ui.components.FieldBox
import be.pellerel.moun.ui.components.FocusRow
import be.pellerel.moun.ui.components.GhostIconButton
import be.pellerel.moun.ui.components.IconOrbButton
import be.pellerel.moun.ui.components.RecordingRow
import be.pellerel.moun.ui.components.SectionTitle
import be.pellerel.moun.ui.components.SoftButton
import be.pellerel.moun.ui.components.TaskRow
import be.pellerel.moun.ui.components.rememberWithMic
import be.pellerel.moun.ui.theme.Moun
import be.pellerel.moun.widget.MounWidget

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Recharge l'accueil (GET api/m/home), puis l'instantané du widget, au nom de l'assistant. */
internal suspend fun loadHome(context: Context, data: MutableState<HomeData?>, error: MutableState<String?>, me: State<Me?>) {
    try {
        val raw = Api.raw(Api.authorized("api/m/home", emptyMap()).get().build())
        val home = Api.json.decodeFromString(HomeData.serializer(), raw)
        data.value = home
        error.value = null
        MounWidget.write(context, home, me.value?.assistantName)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // L'accueil déjà affiché reste ; seul le message change.
        error.value = e.message
    }
}

/**
 * L'accueil : la journée (rendez-vous, focus, tâches, attentes), la note rapide écrite ou dictée,
 * les entrées d'enregistrement, ce qui reste à trier ou à revoir, les derniers enregistrements.
 */
@Composable
fun HomeScreen(onStartRecording: (RecordKind) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val me = Auth.me.collectAsState()
    val dataState = remember { mutableStateOf<HomeData?>(null) }
    val data by dataState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val refreshingState = remember { mutableStateOf(false) }
    val refreshing by refreshingState
    val noteTextState = rememberSaveable { mutableStateOf("") }
    var noteText by noteTextState
    val sendingNoteState = remember { mutableStateOf(false) }
    val sendingNote by sendingNoteState
    val noteSavedState = remember { mutableStateOf(false) }
    val noteSaved by noteSavedState
    val heardState = remember { mutableStateOf<String?>(null) }
    val heard by heardState
    var nudge by remember { mutableStateOf<String?>(null) }
    val tasksChanged by AppState.tasksChanged.collectAsState()
    val focusQuickNote by AppState.focusQuickNote.collectAsState()
    val noteFocus = remember { FocusRequester() }
    val focus = LocalFocusManager.current

    // Gardé d'une recomposition à l'autre, pour ne pas perdre une dictée en cours.
    val dictation = remember { VoiceRecorder(context, "api/m/notes/voice", scope) }
    val dictationState by dictation.state.collectAsState()
    val elapsed by dictation.elapsed.collectAsState()
    val level by dictation.level.collectAsState()
    val dictationError by dictation.error.collectAsState()

    val reload: suspend () -> Unit = { reloadHome(context, dataState, errorState, me) }

    // Au premier affichage, puis chaque fois qu'une liste de tâches change ailleurs.
    LaunchedEffect(tasksChanged) { reload() }
    // Demandé par le raccourci « Écrire » du widget ou par la carte des premiers pas.
    LaunchedEffect(focusQuickNote) {
        if (focusQuickNote) {
            AppState.focusQuickNote.value = false
            noteFocus.requestFocus()
        }
    }

    // Le refus laisse son message sous la note ; l'accord lance l'écoute.
    val onMic = rememberWithMic(
        { dictation.error.value = "Micro refusé : autorise-le dans Réglages > Applications > Giny." },
        {
            focus.clearFocus()
            dictation.start()
        },
    )

    // Un enregistrement à la fois : celui en cours se rouvre ; sinon l'enregistreur s'ouvre sur le
    // préréglage choisi et l'enregistrement démarre.
    fun record(kind: RecordKind) {
        if (Recorder.isActive) {
            AppState.showRecorder.value = true
            return
        }
        AppState.startRecording(kind, immediately = false)
        onStartRecording(kind)
    }

    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = { scope.launch { refreshHome(refreshingState, context, dataState, errorState, me) } },
        modifier = Modifier.fillMaxSize(),
    ) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Column {
                Text(Format.todayTitle(), style = Moun.title, modifier = Modifier.padding(top = 8.dp))
                BriefPlayerPill()
            }

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                SoftButton("Réunion", { record(RecordKind.Meeting) }, Modifier.weight(1f), leading = Icons.Outlined.Groups)
                SoftButton("Note vocale", { record(RecordKind.Note) }, Modifier.weight(1f), leading = Icons.Outlined.KeyboardVoice)
            }

            // Note rapide : écrite, ou dictée au micro.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
                Field(
                    noteText, { noteText = it }, "Une idée, une tâche, un rappel…",
                    Modifier.weight(1f).focusRequester(noteFocus), false, 5,
                )
                if (noteText.isBlank()) {
                    IconOrbButton(
                        Icons.Filled.Mic, "Dicter une note", onMic,
                        dictationState == VoiceRecorder.State.Idle,
                    )
                } else {
                    IconOrbButton(Icons.Filled.ArrowUpward, "Enregistrer la note", {
                        scope.launch { sendNote(context, sendingNoteState, noteTextState, noteSavedState, dataState, errorState, me) }
                    }, !sendingNote)
                }
            }
            if (dictationState == VoiceRecorder.State.Listening) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    GhostIconButton(Icons.Filled.Close, "Annuler la dictée") { dictation.cancel() }
                    FieldBox(Modifier.weight(1f)) {
                        Dot(Moun.danger, alpha = if (level > 0.15f) 1f else 0.4f)
                        Text("Je t'écoute · ${Format.clock(elapsed)}", color = Moun.ink, fontSize = 14.sp)
                        Box(Modifier.width((6 + 54 * level).dp).height(4.dp).clip(CircleShape).background(Moun.accent))
                    }
                    IconOrbButton(Icons.Filled.Check, "Terminer la dictée", {
                        scope.launch { dictateAndSave(dictation, context, heardState, noteSavedState, dataState, errorState, me) }
                    })
                }
            }
            if (dictationState == VoiceRecorder.State.Sending) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = Moun.accent, strokeWidth = 2.dp)
                    Text("Envoi de la dictée…", color = Moun.muted, fontSize = 13.sp)
                }
            }
            if (noteSaved) {
                Text(
                    heard?.let { "Note enregistrée : « $it »" } ?: "Note enregistrée.",
                    color = Moun.ok, fontSize = 13.sp,
                )
            }
            dictationError?.let { Text(it, color = Moun.warn, fontSize = 13.sp) }
            error?.let { Text(it, color = Moun.danger, fontSize = 13.sp) }

            OnboardingCard()

            val home = data
            if (home == null) {
                Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Moun.accent)
                }
            } else {
                HomeDay(home, reload, onNudged = { nudge = it }, onError = { error = it })
            }
        }
    }

    // Le message de relance rédigé par le serveur, à envoyer par l'app de son choix.
    nudge?.let { message ->
        AlertDialog(
            onDismissRequest = { nudge = null },
            title = { Text("Message de relance") },
            text = { Text(message) },
            confirmButton = {
                TextButton(onClick = {
                    nudge = null
                    runCatching {
                        context.startActivity(
                            Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message), null)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                }) { Text("Envoyer", color = Moun.accent) }
            },
            dismissButton = { TextButton(onClick = { nudge = null }) { Text("Fermer", color = Moun.muted) } },
        )
    }
}

/** La journée : ce qui attend d'être trié ou revu, les rendez-vous, le focus, les tâches, les attentes, les derniers enregistrements. */
@Composable
private fun HomeDay(home: HomeData, reload: suspend () -> Unit, onNudged: (String) -> Unit, onError: (String) -> Unit) {
    if (home.inboxCount > 0) {
        HomeLink(if (home.inboxCount == 1) "Une action à trier" else "${home.inboxCount} actions à trier") {
            AppState.showInbox.value = true
        }
    }
    reviewLine(home.stalledCount, home.duplicatesCount).takeIf { it.isNotEmpty() }?.let {
        HomeLink("$it · à revoir") { AppState.showReview.value = true }
    }

    SectionTitle("Aujourd'hui", Modifier.padding(top = 6.dp))
    if (home.events.isEmpty()) Text("Aucun rendez-vous aujourd'hui.", color = Moun.muted, fontSize = 14.sp)
    home.events.forEach { EventLine(it) }

    val focus = home.focus.orEmpty()
    if (focus.isNotEmpty()) {
        SectionTitle("D'abord", Modifier.padding(top = 6.dp))
        focus.forEach { FocusRow(it, reload) }
    }
    // Les tâches déjà au focus n'y sont pas répétées.
    val tasks = home.tasks.filter { t -> focus.none { it.id == t.id } }
    if (tasks.isNotEmpty()) {
        SectionTitle("À faire", Modifier.padding(top = 6.dp))
        tasks.forEach { TaskRow(it, reload, onNudged, onError) }
    }
    if (home.stats.open > 0) {
        HomeLink("Toutes les tâches (${home.stats.open})") { AppState.openTasks("open") }
    }
    if (home.waiting.isNotEmpty()) {
        SectionTitle("En attente", Modifier.padding(top = 6.dp))
        home.waiting.forEach { TaskRow(it, reload, onNudged, onError) }
    }
    if (home.recordings.isNotEmpty()) {
        SectionTitle("Derniers enregistrements", Modifier.padding(top = 6.dp))
        home.recordings.forEach { r -> RecordingRow(r, onClick = { AppState.open(r.id) }) }
    }
}

/** Un rendez-vous du jour ; un tap l'ouvre dans l'agenda. */
@Composable
private fun EventLine(event: HomeEvent) {
    Row(
        Modifier.fillMaxWidth().clickable { AppState.openEvent(event.id) }.padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            if (event.allDay) "Journée" else Format.time(event.start),
            color = Moun.accent, fontSize = 14.sp, modifier = Modifier.width(56.dp),
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(event.title, color = Moun.ink, fontSize = 15.sp)
            val details = listOfNotNull(event.location, if (event.pending) "à confirmer" else null)
            if (details.isNotEmpty()) Text(details.joinToString(" · "), color = Moun.muted, fontSize = 12.5.sp)
        }
    }
}

/** Une ligne cliquable en accent (à trier, à revoir, toutes les tâches). */
@Composable
private fun HomeLink(text: String, onClick: () -> Unit) {
    Text(
        text,
        color = Moun.accent, fontSize = 14.sp,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
    )
}
