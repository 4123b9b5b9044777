package be.pellerel.moun.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.data.Format
import be.pellerel.moun.data.RecordingDetail
import be.pellerel.moun.data.Segment
import be.pellerel.moun.recording.AudioPlayer
import be.pellerel.moun.ui.components.Field
import be.pellerel.moun.ui.components.PrimaryButton
import be.pellerel.moun.ui.theme.Moun
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── TRANSCRIPTION ───────────────────────────────────────────

private fun transcriptSectionTint(order: List<String>, key: String?): Color {
    // indexOf gives -1 for a null or unknown key, which is clamped to the first tint. The modulo
    // cycles tints when there are more speakers than colours.
    val i = order.indexOf(key).coerceAtLeast(0) % Moun.speakerTints.size
    return Moun.speakerTints[i]
}

// ── SPEAKER-NAMING SHEET ────────────────────────────────────

/** Opens the naming sheet for a speaker, prefilled with its current name. */
private fun selectSpeaker(key: String, detail: RecordingDetail, editingKey: MutableState<String?>, nameDraft: MutableState<String>) {
    editingKey.value = key
    // A speaker with no name, or a key not in the list, starts with an empty draft.
    val label = detail.speakers.firstOrNull { it.key == key }?.name.orEmpty()
    nameDraft.value = label
}

/** Move the player head to the start of a segment. */
private fun seekToSegment(player: AudioPlayer, seg: Segment) {
    player.seek(seg.startS)
}

/** Content of the bottom sheet used to name a speaker. */
@Composable
private fun ColumnScope.SpeakerNamingSheet(
    detail: RecordingDetail,
    key: String,
    scope: CoroutineScope,
    onNamed: (RecordingDetail) -> Unit,
    nameDraft: MutableState<String>,
    createContact: MutableState<Boolean>,
    editingKey: MutableState<String?>,
) {
    Column(
        Modifier.padding(horizontal = 20.dp).navigationBarsPadding().padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(detail.speakerName(key), color = Moun.ink, fontSize = 18.sp, fontWeight = FontWeight.Medium)
        Field(nameDraft.value, { nameDraft.value = it }, "Nom", Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically) {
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
        Text(
            "Sa voix sera reconnue dans les prochains enregistrements.",
            color = Moun.muted,
            fontSize = 12.5.sp,
        )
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
    onNamed: (RecordingDetail) -> Unit,
    detail: RecordingDetail,
    key: String,
    nameDraft: MutableState<String>,
    createContact: MutableState<Boolean>,
    editingKey: MutableState<String?>,
) {
    scope.launch {
        // The draft is read and trimmed when the coroutine runs. Only the matching speaker
        // changes, so an unknown key leaves the speakers unchanged.
        onNamed(detail.copy(speakers = detail.speakers.map { if (it.key == key) it.copy(name = nameDraft.value.trim()) else it }))
        // Reset after onNamed so the next sheet opens with the switch off; clearing editingKey
        // closes the sheet.
        createContact.value = false
        editingKey.value = null
    }
}

/** Construit l'arbre d'un plan markdown ; la racine prend le titre `# ` ou, à défaut, [fallbackTitle]. */
private fun parseMap(md: String, fallbackTitle: String): Node {
    val root = Node(fallbackTitle)
    val stack = ArrayList<Pair<Int, Node>>()
    for (raw in md.split("\n")) {
        if (raw.isBlank()) continue
        // A tab counts as two spaces, one bullet level.
        val expanded = raw.replace("\t", "  ")
        val line = expanded.trim()
        if (line.startsWith("# ")) { root.text = line.drop(2); continue }   // titre
        val head = Regex("""^(#{2,6})\s+""").find(line)
        val bul  = Regex("""^[-*]\s+""").find(line)
        val (depth, text) = when {
            // "## " gives depth 0 and "### " depth 1. Unindented bullets get depth 1, so they nest
            // under the last "## " heading.
            head != null -> (head.groupValues[1].length - 2) to line.substring(head.range.last + 1)
            // Indent is counted on the untrimmed line: "    - x" has 4 spaces, so depth is 4/2+1 =
            // 3.
            bul != null  -> (expanded.takeWhile { it == ' ' }.length / 2 + 1) to line.substring(bul.range.last + 1)
            else -> continue
        }
        // Pop every node at the same or deeper level so the parent is the nearest shallower one.
        // An empty stack attaches the node to the root.
        while (stack.isNotEmpty() && stack.last().first >= depth) stack.removeAt(stack.size - 1)
        val n = Node(text)
        (stack.lastOrNull()?.second ?: root).children.add(n)
        stack.add(depth to n)
    }
    return root
}
