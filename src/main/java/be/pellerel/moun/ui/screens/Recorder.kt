package be.pellerel.moun.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.AppState
import be.pellerel.moun.data.Format
import be.pellerel.moun.recording.Capture
import be.pellerel.moun.recording.CaptureSession
import be.pellerel.moun.recording.RecordKind
import be.pellerel.moun.recording.Recorder
import be.pellerel.moun.recording.Uploads
import be.pellerel.moun.ui.components.Field
import be.pellerel.moun.ui.components.FieldBox
import be.pellerel.moun.ui.components.GhostButton
import be.pellerel.moun.ui.components.PrimaryButton
import be.pellerel.moun.ui.components.SectionTitle
import be.pellerel.moun.ui.components.Segmented
import be.pellerel.moun.ui.components.SoftButton
import be.pellerel.moun.ui.components.TinyButton
import be.pellerel.moun.ui.components.ToggleChip
import be.pellerel.moun.ui.components.panel
import be.pellerel.moun.ui.components.rememberCamera
import be.pellerel.moun.ui.theme.Moun
import kotlinx.coroutines.launch

private val labels = ComposableSingletonsRecorder

private val kinds = listOf("meeting" to "Réunion", "note" to "Note vocale")

/**
 * Le plein écran d'enregistrement : au repos le choix et le lancement, pendant la prise le chrono,
 * les notes et le direct, puis la relecture d'une session arrêtée ou d'un fichier importé.
 */
@Composable
fun RecorderScreen(onStartRecording: (RecordKind) -> Unit) {
    val state by Recorder.state.collectAsState()
    val session by Recorder.finishedSession.collectAsState()
    val capture by Recorder.finished.collectAsState()
    val autoStart by AppState.autoStart.collectAsState()
    val kind = AppState.recordKind.collectAsState()

    // Consumed here, so the recording starts once per request.
    LaunchedEffect(autoStart) {
        if (autoStart && !Recorder.isActive) {
            AppState.autoStart.value = false
            onStartRecording(kind.value)
        }
    }
    LaunchedEffect(Unit) { Recorder.restorePendingReview() }

    Column(
        Modifier
            .fillMaxSize()
            .background(Moun.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Copies, so the null checks smart-cast.
        val stopped = session
        val imported = capture
        when {
            state != Recorder.State.Idle -> Recording()
            stopped != null -> SessionReview(stopped)
            imported != null -> CaptureReview(imported)
            else -> Idle(kind, onStartRecording)
        }
    }
}

@Composable
private fun Idle(kind: State<RecordKind>, onStartRecording: (RecordKind) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val title by Recorder.title.collectAsState()
    val error by Recorder.lastError.collectAsState()
    val notice by Recorder.stopNotice.collectAsState()
    var event by remember { mutableStateOf(Recorder.pendingEvent()) }
    val importError = remember { mutableStateOf<String?>(null) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { importPickedAudio(context, uri, importError, kind) }
    }

    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        TextButton(onClick = { AppState.showRecorder.value = false }, content = labels.closeText)
    }
    Text("Nouvel enregistrement", style = Moun.title)
    Segmented(
        options = kinds,
        value = kind.value.raw,
        onValueChange = { AppState.recordKind.value = RecordKind.of(it) ?: RecordKind.Meeting },
        modifier = Modifier.fillMaxWidth(),
    )
    event?.let { (_, eventTitle) ->
        FieldBox(Modifier.fillMaxWidth()) {
            Icon(Icons.Outlined.Event, contentDescription = null, tint = Moun.accent)
            Text(eventTitle.ifEmpty { "Rendez-vous" }, color = Moun.ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
            IconButton(
                onClick = { Recorder.setPendingEvent(null); event = null },
                content = labels.removeEventIcon,
            )
        }
    }
    Field(
        value = title,
        onChange = { Recorder.title.value = it },
        label = "Titre (facultatif)",
        modifier = Modifier.fillMaxWidth(),
    )
    PrimaryButton(
        text = if (kind.value == RecordKind.Note) "Enregistrer une note" else "Enregistrer la réunion",
        onClick = { onStartRecording(kind.value) },
        modifier = Modifier.fillMaxWidth(),
    )
    GhostButton("Importer un fichier audio", onClick = { pick.launch("audio/*") }, modifier = Modifier.fillMaxWidth())
    notice?.let { Text(it, color = Moun.muted, fontSize = 14.sp) }
    (error ?: importError.value)?.let { Text(it, color = Moun.danger, fontSize = 14.sp) }
}

@Composable
private fun Recording() {
    val context = LocalContext.current
    val state by Recorder.state.collectAsState()
    val kind by Recorder.kind.collectAsState()
    val elapsed by Recorder.elapsed.collectAsState()
    val levels by Recorder.levels.collectAsState()
    val title by Recorder.title.collectAsState()
    val eventTitle by Recorder.eventTitle.collectAsState()
    val pauseReason by Recorder.pauseReason.collectAsState()
    val notes by Recorder.notes.collectAsState()
    val photos by Recorder.photos.collectAsState()
    val live by Recorder.live.collectAsState()
    val liveEnabled by Recorder.liveEnabled.collectAsState()
    var note by remember { mutableStateOf("") }
    var confirmStop by remember { mutableStateOf(false) }
    val camera = rememberCamera { jpeg -> Recorder.addPhoto(jpeg, Recorder.currentKey) }
    val paused = state == Recorder.State.Paused

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            if (kind == RecordKind.Note) "Note en cours" else "Réunion en cours",
            color = Moun.accent, fontSize = 15.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1f),
        )
        IconButton(onClick = { AppState.showRecorder.value = false }, content = labels.collapseIcon)
    }
    (title.ifEmpty { null } ?: eventTitle?.ifEmpty { null })?.let { Text(it, color = Moun.ink, fontSize = 18.sp) }
    Text(Format.clock(elapsed), color = Moun.ink, fontSize = 54.sp, fontWeight = FontWeight.Light)
    Wave(levels)
    if (paused) Text(pauseReason ?: "En pause", color = Moun.warn, fontSize = 14.sp)

    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        SoftButton(if (paused) "Continuer" else "Pause", onClick = { Recorder.togglePause(context) })
        GhostButton("Marquer", onClick = { Recorder.mark() }, icon = Icons.Outlined.Star)
        GhostButton("Photo", onClick = camera, icon = Icons.Outlined.PhotoCamera)
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Field(value = note, onChange = { note = it }, label = "Une note", modifier = Modifier.weight(1f))
        TinyButton("Ajouter", onClick = { Recorder.addNote(note); note = "" }, enabled = note.isNotBlank())
    }
    if (notes.isNotEmpty() || photos.isNotEmpty()) {
        Column(Modifier.fillMaxWidth().panel(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            notes.forEach { NoteLine(it) }
            if (photos.isNotEmpty()) Text("${photos.size} photo${if (photos.size > 1) "s" else ""}", color = Moun.muted, fontSize = 13.sp)
        }
    }
    if (liveEnabled && live.isNotEmpty()) {
        SectionTitle("En direct")
        Text(live.joinToString(" ") { it.text }, color = Moun.sand, fontSize = 15.sp, lineHeight = 22.sp)
    }
    PrimaryButton("Terminer", onClick = { confirmStop = true }, modifier = Modifier.fillMaxWidth())
    GhostButton("Arrêter et envoyer", onClick = { Recorder.stopAndSend(context) }, modifier = Modifier.fillMaxWidth())

    if (confirmStop) {
        AlertDialog(
            onDismissRequest = { confirmStop = false },
            confirmButton = {
                TextButton(onClick = { confirmStop = false; Recorder.stop(context) }, content = labels.finishText)
            },
            dismissButton = { TextButton(onClick = { confirmStop = false }, content = labels.continueText) },
            title = labels.finishTitle,
        )
    }
}

/** L'onde en direct : une barre par niveau, de la plus ancienne à la plus récente. */
@Composable
private fun Wave(levels: List<Float>) {
    Canvas(Modifier.fillMaxWidth().height(56.dp)) {
        val step = size.width / levels.size
        levels.forEachIndexed { i, level ->
            val half = (size.height / 2) * level.coerceIn(0.04f, 1f)
            val x = step * i + step / 2
            drawLine(Moun.accent, Offset(x, size.height / 2 - half), Offset(x, size.height / 2 + half), strokeWidth = step * 0.55f, cap = StrokeCap.Round)
        }
    }
}

@Composable
private fun NoteLine(note: Capture.LiveNote) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(Format.clock(note.atS), color = Moun.muted, fontSize = 13.sp)
        Text(if (note.isHighlight) "Moment marqué" else note.text, color = if (note.isHighlight) Moun.accent else Moun.ink, fontSize = 14.sp)
    }
}

/** Relecture d'une session arrêtée : envoyée par [finishReview], ou supprimée partout. */
@Composable
private fun SessionReview(session: CaptureSession) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val draft = remember(session.clientKey) {
        mutableStateOf(ReviewDraft(
            kind = session.kind, title = session.title, template = session.template, denoise = session.denoise,
            notes = session.notes, photos = session.photos.size, durationS = session.durationS,
            eventTitle = session.eventTitle, stopReason = session.stopReason,
        ))
    }
    var confirmDelete by remember { mutableStateOf(false) }

    ReviewForm(draft, placeholder = session.displayTitle)
    PrimaryButton(
        "Envoyer",
        onClick = {
            scope.launch {
                finishReview(session, context, draft.value)
                Recorder.finishedSession.value = null
                AppState.showRecorder.value = false
            }
        },
        modifier = Modifier.fillMaxWidth(),
    )
    TextButton(onClick = { confirmDelete = true }, content = labels.deleteText)

    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                GhostButton("Supprimer", onClick = { confirmDelete = false; Recorder.discardSession(context, session) }, color = Moun.danger)
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = labels.cancelText) },
            title = labels.deleteTitle,
            text = labels.deleteMessage,
        )
    }
}

/** Relecture d'un fichier importé : envoyé par [Uploads.send], ou jeté. */
@Composable
private fun CaptureReview(capture: Capture) {
    val context = LocalContext.current
    val draft = remember(capture.id) {
        mutableStateOf(ReviewDraft(
            kind = capture.kind, title = capture.title, template = capture.template.ifEmpty { "auto" },
            denoise = capture.denoise, notes = capture.notes, photos = capture.photos.size,
            durationS = capture.durationS, eventTitle = null, stopReason = null,
        ))
    }

    ReviewForm(draft, placeholder = capture.sourceName ?: capture.displayTitle)
    PrimaryButton(
        "Envoyer",
        onClick = {
            val d = draft.value
            Uploads.send(context, capture.copy(kind = d.kind, title = d.title.trim(), template = d.template, denoise = d.denoise))
            Recorder.finished.value = null
            AppState.showRecorder.value = false
        },
        modifier = Modifier.fillMaxWidth(),
    )
    TextButton(onClick = { Recorder.discard(capture) }, content = labels.deleteText)
}

@Composable
private fun ReviewForm(draft: MutableState<ReviewDraft>, placeholder: String) {
    val d = draft.value
    var templates by remember { mutableStateOf(false) }

    Text("Avant l'envoi", style = Moun.title)
    Segmented(options = kinds, value = d.kind, onValueChange = { draft.value = d.copy(kind = it) }, modifier = Modifier.fillMaxWidth())
    Field(value = d.title, onChange = { draft.value = d.copy(title = it) }, label = placeholder, modifier = Modifier.fillMaxWidth())
    // Notes are sent without a report template.
    if (d.kind != "note") {
        Box {
            FieldBox(Modifier.fillMaxWidth(), onClick = { templates = true }) {
                Text(
                    if (d.template == "none") "Pas de compte rendu" else "Automatique (selon le contenu)",
                    color = Moun.ink, fontSize = 15.sp,
                )
            }
            DropdownMenu(expanded = templates, onDismissRequest = { templates = false }) {
                DropdownMenuItem(text = labels.autoTemplateLabel, onClick = { templates = false; draft.value = d.copy(template = "auto") })
                DropdownMenuItem(text = labels.noTemplateLabel, onClick = { templates = false; draft.value = d.copy(template = "none") })
            }
        }
    }
    ToggleChip(checked = d.denoise, onToggle = { draft.value = d.copy(denoise = !d.denoise) }, text = "Réduire le bruit")
    Column(Modifier.fillMaxWidth().panel(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(Format.duration(d.durationS).ifEmpty { "Durée inconnue" }, color = Moun.ink, fontSize = 15.sp)
        d.eventTitle?.takeIf { it.isNotBlank() }?.let { Text("Rendez-vous : $it", color = Moun.muted, fontSize = 14.sp) }
        d.notes.forEach { NoteLine(it) }
        if (d.photos > 0) Text("${d.photos} photo${if (d.photos > 1) "s" else ""}", color = Moun.muted, fontSize = 13.sp)
        d.stopReason?.let { Text(it, color = Moun.warn, fontSize = 13.sp) }
    }
    Spacer(Modifier.height(4.dp))
}
