package be.pellerel.moun.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.data.RecordingDetail
import be.pellerel.moun.data.RecordingOutput
import be.pellerel.moun.recording.AudioPlayer
import be.pellerel.moun.ui.components.FieldBox
import be.pellerel.moun.ui.components.GhostButton
import be.pellerel.moun.ui.components.MarkdownText
import be.pellerel.moun.ui.components.SectionTitle
import be.pellerel.moun.ui.theme.Moun
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SummarySection(d: RecordingDetail, player: AudioPlayer, reload: suspend () -> Unit) {
    var selectedId by remember { mutableStateOf<Int?>(null) }
    var showNewSheet by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        if (d.isNote) {
            NoteBody(d)
        } else {
            // An unset or stale selectedId (such as a deleted summary's id) falls back to the
            // first summary; with no summaries at all, selected is null.
            val selected = d.summaries.find { it.id == selectedId } ?: d.summaries.firstOrNull()
            // The picker appears only when there is more than one summary to choose from.
            if (d.summaries.size > 1) {
                var menu by remember { mutableStateOf(false) }
                Box {
                    FieldBox(modifier = Modifier.fillMaxWidth(), onClick = { menu = true }) {
                        Text(selected?.title ?: "Résumé", Modifier.weight(1f), color = Moun.ink, maxLines = 1)
                        Text("${d.summaries.size} résumés", color = Moun.muted, fontSize = 12.5.sp)
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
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
                // With no summary yet, the message depends on whether the recording is already
                // ready.
                selected == null -> Text(
                    if (d.status == "ready") "Pas encore de compte rendu." else "Le compte rendu suivra la transcription.",
                    color = Moun.muted,
                )
                selected.status == "pending" -> Text("Rédaction de « ${selected.title} »…", color = Moun.muted)
                selected.status == "failed" -> Text("Résumé en échec : ${selected.error ?: "?"}", color = Moun.danger)
                else -> {
                    MarkdownText(selected.contentMd, onSeek = { player.seek(it) })
                    // Notices from the actions appear below the column and stay until another
                    // notice replaces them.
                    Actions(d, selected) { notice = it }
                    // Each extra section is shown only when its list exists and is non-empty.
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
            // More summaries can only be requested once the recording is ready.
            if (d.status == "ready") {
                GhostButton("Un autre résumé", { showNewSheet = true }, icon = Icons.Outlined.Add)
            }
        }
        notice?.let { Text(it, color = Moun.accent, fontSize = 13.sp) }
    }

    if (showNewSheet) {
        // The reload runs in this section's scope rather than the sheet's, so it keeps running
        // after the sheet is dismissed.
        NewOutputSheet(d.id, "summary", { showNewSheet = false }, { scope.launch { reload() } })
    }
}

// ---------- Notes (editable) ----------

@Composable
private fun NoteBody(detail: RecordingDetail) {
    val scope = rememberCoroutineScope()
    // Keyed on detail.id so local edits survive recompositions with a reloaded detail but reset
    // when a different recording is shown.
    var title by remember(detail.id) { mutableStateOf(detail.title) }
    var keywords by remember(detail.id) { mutableStateOf(detail.keywords) }
    var body by remember(detail.id) { mutableStateOf(detail.content) }
    var confirmDelete by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        MounField("Titre", title) { title = it; scope.save(detail) { copy(title = it) } }
        KeywordsField(keywords) { keywords = it; scope.save(detail) { copy(keywords = it) } }
        MounTextArea("Note", body, placeholder = "Écris librement…", minHeight = 140.dp) {
            body = it; scope.save(detail) { copy(content = it) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Sauvegardé automatiquement", color = Moun.muted, fontSize = 12.5.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = { confirmDelete = true }) { Text("Supprimer", color = Moun.danger) }
        }
    }

    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Supprimer cette note ?") },
            text = { Text("Supprimer « ${detail.title} » ? Action irréversible.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch { CaptureApp.get().repo.delete(detail.id) }
                }) { Text("Supprimer", color = Moun.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Annuler") } },
        )
    }
}

/**
 * Each call launches its own write in the caller's scope, one per edit, without waiting for
 * earlier writes; pending writes are cancelled if that composable leaves composition.
 */
private fun CoroutineScope.save(detail: RecordingDetail, mutate: RecordingDetail.() -> RecordingDetail) {
    launch { CaptureApp.get().repo.updateNote(detail.mutate()) }
}

// ---------- Actions ----------

@Composable
private fun Actions(detail: RecordingDetail, output: RecordingOutput, onAction: (String) -> Unit) {
    val app = CaptureApp.get()
    val scope = rememberCoroutineScope()
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        TextButton(onClick = {
            scope.launch {
                // Any exception is turned into a notice, so a failed retry never reaches the UI as
                // a crash.
                runCatching { app.api.retryOutput(output.id) }
                    .onSuccess { onAction("Réécriture lancée.") }
                    .onFailure { onAction("Échec de la réécriture.") }
            }
        }) { Icon(Icons.Outlined.Refresh, null, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(6.dp)); Text("Réécrire") }
        // Runs synchronously on the click, outside a coroutine; take(8) also accepts a clientId
        // shorter than eight characters.
        TextButton(onClick = {
            val name = "moun-${detail.clientId.take(8)}.wav"
            val ok = runCatching { app.player.shareAudio(detail.localAudioPath, name) }.isSuccess
            onAction(if (ok) "Audio prêt à partager." else "Audio indisponible.")
        }) { Icon(Icons.Outlined.IosShare, null, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(6.dp)); Text("Partager") }
        Spacer(Modifier.weight(1f))
        TextButton(onClick = {
            scope.launch {
                runCatching { app.api.deleteOutput(output.id) }
                    .onSuccess { onAction("Résumé supprimé.") }
                    .onFailure { onAction("Échec de la suppression.") }
            }
        }) { Text("Supprimer", color = Moun.danger) }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewOutputSheet(recordingId: Int, kind: String, onDismiss: () -> Unit, onCreate: () -> Unit) {
    val app = CaptureApp.get()
    // Until the settings flow first emits, the keys come from a default ApiKeys().
    val apiKeys by app.settings.apiKeys.collectAsState(initial = AppSettings.ApiKeys())
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var provider by remember { mutableStateOf("openai") }
    var model by remember { mutableStateOf("gpt-5-mini") }
    var promptId by remember { mutableStateOf<Int?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val isSummary = kind == "summary"

    fun create() {
        scope.launch {
            busy = true; error = null
            runCatching {
                app.api.createOutput(
                    recordingId,
                    CreateOutputReq(kind = kind, provider = provider, model = model.trim().ifEmpty { null }, promptId = promptId),
                )
            }
                .onSuccess { onCreate(); onDismiss() }
                .onFailure { error = if (it is ApiError && it.status == 402) context.getString(R.string.quota_reached) else "Échec"; busy = false }
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Moun.base) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(if (isSummary) "Nouveau résumé" else "Traduire", color = Moun.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // This is only a warning; creation is not blocked when the key is blank.
            if (provider == "openai" && apiKeys.openai.isBlank()) {
                Text("Clé OpenAI manquante — à renseigner dans Réglages, ou basculer sur un autre fournisseur.", color = Moun.danger, fontSize = 12.5.sp)
            }
            // Switching provider replaces the model with that provider's default, discarding any
            // typed model.
            MounField("Fournisseur", provider, options = providerOptions) { provider = it; model = defaultModel(it) }
            MounField("Modèle", model, placeholder = defaultModel(provider)) { model = it }
            PromptManager(if (isSummary) "summary" else "translation", promptId) { promptId = it }
            Spacer(Modifier.height(6.dp))
            // The button is disabled while busy so repeated taps cannot send duplicate create
            // requests.
            MounButton(if (busy) "…" else "Créer", onClick = { create() }, enabled = !busy, full = true)
            error?.let { Text(it, color = Moun.danger, fontSize = 13.sp) }
        }
    }
}
