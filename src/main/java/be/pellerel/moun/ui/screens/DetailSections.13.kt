package be.pellerel.moun.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.data.Format
import be.pellerel.moun.data.RecordingDetail
import be.pellerel.moun.recording.AudioPlayer
import be.pellerel.moun.ui.components.Field
import be.pellerel.moun.ui.components.GhostButton
import be.pellerel.moun.ui.components.PrimaryButton
import be.pellerel.moun.ui.components.rememberCamera
import be.pellerel.moun.ui.theme.Moun
import kotlinx.coroutines.launch

// Notes section of the recording detail screen: the note field, the highlight switch,
// the add and photo buttons, and the list of notes.
@Composable
fun NotesSection(detail: RecordingDetail, player: AudioPlayer, reload: suspend () -> Unit) {
    val scope = rememberCoroutineScope()
    val time by player.time.collectAsState()
    var note by remember { mutableStateOf("") }
    var highlight by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    val pickPhoto = rememberCamera { bytes ->
        scope.launch {
            // The photo path never sets saving, so the Photo button stays usable during an upload.
            err = null
            try {
                // The position is read from the player when the photo arrives, not from the
                // displayed time, so it matches playback at that moment.
                val r = Moun.repository.addPhotoNote(detail.recording.id, bytes, player.time.value)
                // The switch is turned back on only when the result reports routedHighlight;
                // otherwise the user's current choice is kept.
                if (r.routedHighlight) highlight = true
                reload()
            } catch (e: Exception) {
                // This fallback is used when the exception has no message.
                err = e.message ?: "Photo impossible"
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Field(note, { note = it }, "Une précision, un contexte", modifier = Modifier.fillMaxWidth(), singleLine = false, maxLines = 6)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Attacher à ${Format.clock(time)}", modifier = Modifier.weight(1f), color = Moun.ink, fontSize = 14.sp)
            Switch(checked = highlight, onCheckedChange = { highlight = it },
                colors = SwitchDefaults.colors(checkedTrackColor = Moun.accent))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            PrimaryButton("Ajouter la note", onClick = {
                scope.launch {
                    saving = true; err = null
                    try {
                        // The time comes from the player at click time, and the highlight switch
                        // decides whether the note is promoted.
                        Moun.repository.addTextNote(detail.recording.id, note, player.time.value,
                            promote = highlight)
                        // The text and switch are reset only after a successful save, so a failed
                        // attempt keeps them for a retry.
                        note = ""; highlight = true
                        reload()
                    } catch (e: Exception) {
                        err = e.message ?: "Enregistrement impossible"
                    } finally { saving = false }
                }
            }, enabled = note.isNotBlank() && !saving)
            GhostButton("Photo", onClick = pickPhoto, icon = Icons.Outlined.CameraAlt)
        }

        err?.let { Text(it, color = Moun.danger) }

        if (detail.notes.isEmpty()) {
            Text("Les notes et photos comptent dans les résumés, la carte et la recherche.", color = Moun.muted, fontSize = 14.sp)
        }
        for (n in detail.notes) {
            if (n.isHighlight) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                        .clickable { n.atS?.let { player.seek(it, true) } }.padding(vertical = 6.dp)) {
                    Icon(Icons.Outlined.Bookmark, null, Modifier.size(16.dp), tint = Moun.accent)
                    Text(n.atS?.let(Format::clock).orEmpty(), color = Moun.accent, fontSize = 12.5.sp)
                    // A highlight with an empty body gets a placeholder label.
                    Text(n.body.ifEmpty { "Moment important" }, color = Moun.ink, fontSize = 14.5.sp)
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top,
                    modifier = Modifier.padding(vertical = 4.dp)) {
                    n.atS?.let { at ->
                        Text(Format.clock(at), color = Moun.accent, fontSize = 12.5.sp,
                            modifier = Modifier.clickable { player.seek(at) })
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        if (n.kind == "photo") {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                                Icon(Icons.Outlined.Image, null, Modifier.size(15.dp), tint = Moun.muted)
                                Text("Photo", color = Moun.muted, fontSize = 13.sp)
                            }
                        }
                        if (n.body.isNotEmpty()) Text(n.body, color = Moun.ink)
                        // A photo without media text is still being read; other notes without it
                        // show nothing extra.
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
