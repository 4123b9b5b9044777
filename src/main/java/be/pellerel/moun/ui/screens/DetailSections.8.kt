package be.pellerel.moun.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountTree
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.data.RecordingDetail
import be.pellerel.moun.recording.AudioPlayer
import be.pellerel.moun.ui.components.GhostButton
import be.pellerel.moun.ui.theme.Moun
import kotlinx.coroutines.launch

@Composable
fun MapSection(
    detail: RecordingDetail,
    player: AudioPlayer,
    reload: suspend () -> Unit,
) {
    var showing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The first ready map is shown even while a newer one is still pending.
        val content = detail.maps.firstOrNull { it.status == "ready" }
        if (content != null) {
            // Keyed on the map id only, so the tree is parsed once per ready map; a changed title
            // alone does not re-parse it.
            val tree = remember(content.id) { parseMap(content.contentMd, detail.title) }
            Text(tree.text, fontSize = 18.sp, fontWeight = FontWeight.Medium, color = Moun.ink)
            tree.children.forEach { node ->
                NodeView(node, 0) { sec -> player.seek(sec) }
            }
        } else if (detail.maps.any { it.status == "pending" }) {
            Text("Construction de la carte…", color = Moun.muted)
        } else {
            Text(
                "Les thèmes, décisions et chiffres de la conversation, en arbre. Chaque branche renvoie à sa minute.",
                color = Moun.muted,
            )
        }
        // Any existing map, even a non-ready one, switches the label to "Nouvelle carte".
        if (detail.status == "ready") {
            GhostButton(
                if (detail.maps.isEmpty()) "Construire la carte" else "Nouvelle carte",
                { showing = true },
                icon = Icons.Outlined.AccountTree,
            )
        }
    }
    if (showing) {
        // The reload runs in this composition's scope and is cancelled if the section leaves the
        // screen.
        NewOutputSheet(
            detail.id, "mindmap",
            { showing = false },
            { scope.launch { reload() } },
        )
    }
}
