package be.pellerel.moun.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.data.Format
import be.pellerel.moun.data.RecordingDetail
import be.pellerel.moun.data.Template
import be.pellerel.moun.recording.AudioPlayer
import be.pellerel.moun.ui.components.Field
import be.pellerel.moun.ui.components.FilterChip
import be.pellerel.moun.ui.components.GhostButton
import be.pellerel.moun.ui.components.PrimaryButton
import be.pellerel.moun.ui.components.SectionTitle
import be.pellerel.moun.ui.components.ToggleChip
import be.pellerel.moun.ui.theme.Moun
import kotlinx.coroutines.launch

// ── Sections ────────────────────────────────────────────────────────────────

@Composable
fun TranscriptSection(
    d: RecordingDetail,
    player: AudioPlayer,
    reload: suspend () -> Unit,
) {
    // Collecting the player time recomposes this section as playback advances, which moves the
    // highlight.
    val time by player.time.collectAsState()
    val scope = rememberCoroutineScope()
    var search by remember { mutableStateOf("") }
    var sheetSpeaker by remember { mutableStateOf<String?>(null) }
    var draft by remember { mutableStateOf("") }
    var confirmed by remember { mutableStateOf(false) }

    val speakers = d.speakerKeys
    val segments = d.segments
    // Highlights the last segment in list order whose start time has passed. It is null before the
    // first segment starts, and then no row is highlighted.
    val currentOrd = segments.lastOrNull { it.startS <= time }?.ord

    fun tint(key: String): Color = speakerTint(speakers, key)

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Speaker renaming buttons.
        if (speakers.size > 1) {
            SectionTitle("Intervenants")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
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

        // This message shows only when there are no segments at all. A search that matches nothing
        // shows no message.
        if (d.segments.isEmpty()) {
            Text(
                if (d.isBusy) "Transcription en cours…" else "Pas de transcription.",
                color = Moun.muted,
            )
        }

        val q = search
        // Matching ignores case and checks both the segment text and the speaker's display name. A
        // blank query shows every segment.
        val shown = d.segments.filter {
            q.isBlank() || it.text.contains(q, true) || d.speakerName(it.speaker).contains(q, true)
        }
        shown.forEach { seg ->
            val isCurrent = seg.ord == currentOrd
            // Tapping a row seeks playback to the start of that segment.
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
                Text(
                    Format.clock(seg.startS),
                    color = Moun.muted,
                    fontSize = 12.5.sp,
                    modifier = Modifier.width(46.dp),
                )
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Notes hide the speaker label, so only the time and the text are shown.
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

    // The sheet stays open while a speaker key is set. Dismissing or closing it clears the key.
    sheetSpeaker?.let { key ->
        ModalBottomSheet(onDismissRequest = { sheetSpeaker = null }, containerColor = Color(0xFF12161D)) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 24.dp, vertical = 4.dp)
                    .padding(bottom = 28.dp)
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text("Renommer l'intervenant", fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
                Field(
                    value = draft,
                    onValueChange = { draft = it; confirmed = false },
                    label = "Nouveau nom",
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    "Rendre la valeur à toute la transcription modifie le texte des segments.",
                    color = Moun.muted,
                    fontSize = 12.5.sp,
                )
                ToggleChip(confirmed, { confirmed = !confirmed }, "Rendre la valeur à ceci")
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The name is captured before launching. The coroutine runs in this section's
                    // scope, so the rename and the following reload still complete after the sheet
                    // has closed.
                    val name = draft
                    // The sheet closes at once. It does not wait for the rename to finish.
                    PrimaryButton("Renommer", onClick = {
                        scope.launch { d.rename(key, name, confirmed); reload() }
                        sheetSpeaker = null
                    }, enabled = name.isNotBlank(), modifier = Modifier.weight(1f))
                    GhostButton("Fermer", onClick = { sheetSpeaker = null }, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun NewOutputSheet(detail: RecordingDetail, reload: suspend () -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    var title by remember { mutableStateOf("") }
    var prompt by remember { mutableStateOf("") }
    var picked by remember { mutableStateOf<Template?>(null) }
    var plugin by remember { mutableStateOf(false) }
    val spec = picked
    // A title is always required. Notes also need an instruction, and recordings need a chosen
    // template instead.
    val valid = title.isNotBlank() && (if (detail.isNote) prompt.isNotBlank() else spec != null)

    ModalBottomSheet(onDismissRequest = onClose, containerColor = Moun.surface) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 4.dp)
                .padding(bottom = 28.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Nouveau document depuis ce bloc-note", fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
            // An empty or whitespace-only note offers no generation in either mode. Only the close
            // button is shown.
            if (detail.noteText().trim().isEmpty()) {
                Text("Ce bloc-note est vide : tape du texte avant de générer.", color = Moun.muted)
                GhostButton("Fermer", onClick = onClose)
            } else {
                if (detail.isNote) {
                    Field(
                        value = title, onValueChange = { title = it },
                        label = "Titre du document",
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text("Décris le brouillon souhaité :", color = Moun.muted, fontSize = 12.5.sp)
                    Field(
                        value = prompt, onValueChange = { prompt = it },
                        label = "Instruction", singleLine = false, maxLines = 6,
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    Field(
                        value = title, onValueChange = { title = it },
                        label = "Titre du document",
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text("Modèle à utiliser :", color = Moun.muted, fontSize = 12.5.sp)
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        detail.activeTemplates.forEach { t ->
                            FilterChip(t.name, selected = picked?.id == t.id, onClick = {
                                picked = t
                                title = t.name
                                plugin = t.isPlugin
                            })
                        }
                    }
                }
                // The warning names the picked template and appears whenever the picked one is a
                // plugin.
                if (plugin) {
                    Text(
                        "⚠️ « ${spec?.name} » est un MODÈLE PERSONNALISÉ. Son contenu est envoyé tel quel à l'IA — " +
                            "ne lance que ceux écrits (ou importés en .moun) par des sources FIABLES.",
                        color = Moun.warning,
                        fontSize = 12.5.sp,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    val ok = valid
                    // Prompt and title are captured at this composition, so the coroutine uses the
                    // values shown when the button is pressed.
                    val promptCapture = prompt; val ttl = title
                    PrimaryButton("Générer le brouillon", onClick = {
                        scope.launch {
                            if (detail.isNote) detail.generateFromPrompt(promptCapture, ttl, reload)
                            else {
                                // Without a picked template nothing is generated, but the sheet
                                // still closes.
                                spec?.let { detail.generateFromTemplate(it, ttl, reload) }
                            }
                            // The sheet closes only after the generate call returns, not
                            // immediately as with the rename sheet.
                            onClose()
                        }
                    }, enabled = ok, modifier = Modifier.weight(1f))
                    GhostButton("Fermer", onClick = onClose, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

// ── Support ─────────────────────────────────────────────────────────────────

private val speakerPalette = listOf(
    Moun.violet, Moun.sky, Moun.rose, Moun.amber, Moun.teal, Moun.emerald,
)

/** A stable colour per speaker of this recording. */
fun speakerTint(all: List<String>, key: String): Color {
    // An unknown key has index -1 and falls back to the first colour. The modulo reuses colours
    // after six speakers, so index 6 gets the same tint as index 0. A tint stays stable only while
    // the order of the speaker list does.
    val i = all.indexOf(key)
    return speakerPalette[(if (i < 0) 0 else i) % speakerPalette.size]
}
