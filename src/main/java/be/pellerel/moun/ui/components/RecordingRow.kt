package be.pellerel.moun.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import be.pellerel.moun.data.Format
import be.pellerel.moun.data.RecordingSummary
import be.pellerel.moun.data.iso
import be.pellerel.moun.ui.theme.Moun

/**
 * One recording in a list: kind icon, title, day · time · length, the search snippet when there is
 * one; a spinner while the server still works on it, a star when starred.
 */
@Composable
fun RecordingRow(recording: RecordingSummary, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(
            if (recording.isNote) Icons.Outlined.EditNote else Icons.Outlined.GraphicEq,
            contentDescription = null, modifier = Modifier.size(20.dp), tint = Moun.accent,
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                recording.title, color = Moun.ink, fontSize = 15.5.sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // An unreadable date is left out rather than failing the row.
            val meta = listOfNotNull(
                iso(recording.recordedAt)?.let { "${Format.day(it)} à ${Format.time(it)}" },
                Format.duration(recording.durationS).ifEmpty { null },
            )
            Text(meta.joinToString(" · "), color = Moun.muted, fontSize = 12.5.sp, maxLines = 1)
            recording.snippet?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = Moun.muted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        if (recording.isBusy) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Moun.accent)
        } else if (recording.starred == true) {
            Icon(Icons.Filled.Star, contentDescription = "Favori", modifier = Modifier.size(16.dp), tint = Moun.accent)
        }
    }
}
