package be.pellerel.moun.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.data.Format
import be.pellerel.moun.data.RecordingDetail
import be.pellerel.moun.data.iso
import be.pellerel.moun.ui.components.SectionTitle
import be.pellerel.moun.ui.theme.Moun

@Composable
private fun NoteBody(detail: RecordingDetail) {
    // With no segments, isBusy decides between "in progress" and "nothing heard".
    if (detail.segments.isEmpty()) {
        Text(
            if (detail.isBusy) "Transcription en cours…" else "Rien n'a été entendu.",
            color = Moun.muted,
        )
    } else {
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
        when {
            // Branch order matters: a busy recording or a null analysis is caught before the
            // status strings, so the empty-result text only shows once analysis is neither pending
            // nor queued/applying. Other states print nothing here.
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
        // Events and tasks are listed whatever branch ran above. All-day events show only the day;
        // timed ones append " à " and the time.
        detail.derived.events.forEach { IconLine(Icons.Outlined.CalendarMonth, it.title + ", " + it.startsAt.iso()!!.let { date -> Format.day(date) + (if (it.allDay) "" else " à " + Format.time(date)) }) }
        // A "done" status gets the checked icon. A due date is appended only when dueAt parses.
        detail.derived.tasks.forEach { IconLine(if (it.status == "done") Icons.Outlined.CheckCircle else Icons.Outlined.Circle, (if (it.kind == "promise") "Promesse : " else "") + it.title + (it.dueAt.iso()?.let { due -> ", " + Format.day(due) } ?: "")) }
    }
}

@Composable
private fun IconLine(icon: ImageVector, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // A null content description leaves the icon decorative, since the text carries the
        // meaning.
        Icon(icon, null, Modifier.size(18.dp).padding(top = 2.dp), tint = Moun.accent)
        Text(text, color = Moun.ink, fontSize = 15.sp)
    }
}
