package be.pellerel.moun.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.ui.components.GhostButton
import be.pellerel.moun.ui.components.PrimaryButton
import be.pellerel.moun.ui.components.SectionTitle
import be.pellerel.moun.ui.theme.Moun

// Bottom sheet for creating a share link: the sections to show and the expiry can be chosen.
@Composable
fun ShareLinkSheet(recordingId: Int, title: String, onClose: () -> Unit) {
    // This is read during composition because click lambdas cannot read LocalContext; shareLink
    // needs it later.
    val context = LocalContext.current
    // This scope is cancelled when the sheet leaves composition, so a pending createShare stops if
    // the sheet is dismissed.
    val scope = rememberCoroutineScope()
    // Holds the keys from options, not the labels. Starting with "summary" enables the Créer
    // button on first display.
    val sections = remember { mutableStateListOf("summary") }
    var expiresInHours by remember { mutableStateOf(30) }
    var link by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val options = listOf("summary" to "Résumé", "transcript" to "Transcription", "mindmap" to "Carte mentale", "audio" to "Audio", "notes" to "Notes et photos")
    // Passing true skips the half-expanded state, so the sheet always opens at full height.
    ModalBottomSheet(onDismissRequest = onClose, sheetState = rememberModalBottomSheetState(true), containerColor = Color(0xFF12161D)) {
        Column(Modifier.padding(horizontal = 20.dp).navigationBarsPadding().padding(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Lien de partage", color = Moun.ink, fontSize = 18.sp, fontWeight = FontWeight.Medium)
            SectionTitle("Ce que la personne verra, sans compte")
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
                // Each chip stores its number in expiresInHours, which is passed to createShare as
                // is. The default of 30 preselects the "30 jours" chip.
                listOf(1 to "24 h", 7 to "7 jours", 30 to "30 jours", 0 to "jamais").forEach { (hours, label) ->
                    Box(
                        Modifier.clip(CircleShape).background(if (expiresInHours == hours) Moun.accent.copy(alpha = 0.18f) else Color.Transparent)
                            .clickable { expiresInHours = hours }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    ) { Text(label, color = if (expiresInHours == hours) Moun.accent else Moun.muted, fontSize = 13.sp) }
                }
            }
            // The link section appears only once createShare has reported a link.
            link?.let {
                SectionTitle("Lien")
                SelectionContainer { Text(it, color = Moun.ink, fontSize = 13.sp) }
                GhostButton("Partager le lien", { shareLink(context, title, it) })
            }
            error?.let { Text(it, color = Moun.danger) }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                TextButton(onClick = onClose) { }
                // Créer is disabled while no section is selected. The two callbacks fill either
                // link or error.
                PrimaryButton("Créer", { createShare(scope, recordingId, sections, expiresInHours, { link = it }, { error = it }) }, Modifier.weight(1f), sections.isNotEmpty())
            }
        }
    }
}
