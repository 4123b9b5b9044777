package be.pellerel.moun.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import be.pellerel.moun.data.Api
import be.pellerel.moun.data.FocusItem
import be.pellerel.moun.data.Format
import be.pellerel.moun.data.NudgeResult
import be.pellerel.moun.data.TaskItem
import be.pellerel.moun.data.iso
import be.pellerel.moun.ui.theme.Moun

import kotlinx.coroutines.launch

/** Relance une attente : le serveur la note et rédige le message à envoyer à la personne. */
internal suspend fun nudgeTask(context: Context, taskId: Int): String =
    Api.json.decodeFromString(NudgeResult.serializer(), Api.sendRaw("api/m/tasks/$taskId/nudge", "POST")).message

/** Une tâche du focus : la case « fait », le titre et la raison de sa place (en retard en rouge). */
@Composable
fun FocusRow(item: FocusItem, reload: suspend () -> Unit) {
    val scope = rememberCoroutineScope()
    // Cochée aussitôt ; la liste se recharge après l'envoi.
    var done by remember(item.id) { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked = done,
            onCheckedChange = { if (!done) { done = true; scope.launch { focusRowSync(reload, item) } } },
            colors = CheckboxDefaults.colors(checkedColor = Moun.accent, uncheckedColor = Moun.muted, checkmarkColor = Moun.onGold),
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                item.title, color = if (done) Moun.muted else Moun.ink, fontSize = 15.sp,
                textDecoration = if (done) TextDecoration.LineThrough else null,
            )
            val details = listOfNotNull(
                item.reason.ifBlank { null },
                item.entityName,
                item.estimateMinutes?.let { "$it min" },
            )
            if (details.isNotEmpty()) Text(
                details.joinToString(" · "), fontSize = 12.5.sp,
                color = if (item.late) Moun.danger else Moun.muted,
            )
        }
    }
}

/**
 * Une tâche de l'accueil : la case « fait » et ses détails ; pour une attente, « Relancer » et
 * « Reçu » à la place de la case.
 */
@Composable
fun TaskRow(task: TaskItem, reload: suspend () -> Unit, onNudged: (String) -> Unit, onError: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var done by remember(task.id) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(start = if (task.isWaiting) 12.dp else 0.dp), verticalAlignment = Alignment.CenterVertically) {
            if (!task.isWaiting) Checkbox(
                checked = done,
                onCheckedChange = { if (!done) { done = true; scope.launch { taskRowSync(reload, task) } } },
                colors = CheckboxDefaults.colors(checkedColor = Moun.accent, uncheckedColor = Moun.muted, checkmarkColor = Moun.onGold),
            )
            Column(Modifier.weight(1f).padding(vertical = if (task.isWaiting) 6.dp else 0.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    task.title, color = if (done) Moun.muted else Moun.ink, fontSize = 15.sp,
                    textDecoration = if (done) TextDecoration.LineThrough else null,
                )
                val details = listOfNotNull(
                    iso(task.dueAt)?.let { Format.day(it) + " " + Format.time(it) },
                    task.personLabel,
                    task.areaName,
                )
                if (details.isNotEmpty()) Text(
                    details.joinToString(" · "), fontSize = 12.5.sp,
                    color = if (task.late == true || task.chase == true) Moun.danger else Moun.muted,
                )
            }
        }
        if (task.isWaiting) WaitingActions(
            task.id,
            onNudged = onNudged,
            onReceived = { scope.launch { taskRowReload(reload) } },
            onError = onError,
        )
    }
}

/** Les deux gestes d'une attente : relancer la personne, ou noter que c'est reçu. */
@Composable
fun WaitingActions(taskId: Int, onNudged: (String) -> Unit, onReceived: () -> Unit, onError: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    Row(Modifier.padding(start = 12.dp, bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TinyButton("Relancer", enabled = !busy.value, onClick = {
            scope.launch { waitingActionsNudge(onNudged, context, taskId, onError, busy) }
        })
        TinyButton("Reçu", enabled = !busy.value, onClick = {
            scope.launch { waitingActionsReceive(taskId, onReceived, onError, busy) }
        })
    }
}
