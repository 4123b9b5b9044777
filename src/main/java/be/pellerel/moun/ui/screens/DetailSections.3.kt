package be.pellerel.moun.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.AppState
import be.pellerel.moun.data.RecordingDetail
import be.pellerel.moun.data.RecordingOutput
import be.pellerel.moun.ui.components.GhostButton
import be.pellerel.moun.ui.components.SectionTitle
import be.pellerel.moun.ui.components.panel
import be.pellerel.moun.ui.theme.Moun
import kotlinx.coroutines.launch

// Lists the follow-up actions of a recording with their task status and lets the user
// add the selected ones to the tasks.
@Composable
private fun Actions(
    detail: RecordingDetail,
    output: RecordingOutput,
    onMessage: (String) -> Unit,
) {
    val actions = output.data?.actions.orEmpty()
    if (actions.isEmpty()) return
    val scope = rememberCoroutineScope()

    // Cochez celles à ajouter aux tâches (toutes par défaut). On repart des non
    // pointées dès qu'une nouvelle sortie arrive.
    val selected = remember(output.id) {
        mutableStateListOf<Int>().apply {
            // Selection holds list positions, not ids, and starts with every action that has no
            // task yet. Those positions are what the add call receives.
            addAll(actions.indices.filter { actions[it].taskId == null })
        }
    }
    // Actions are never empty here, so this is true only when every action already has a task.
    val allAdded = actions.none { it.taskId == null }
    val proposed = actions.count { it.taskStatus == "proposed" }

    Column(
        modifier = Modifier.fillMaxWidth().panel(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionTitle("Actions à suivre", modifier = Modifier.weight(1f))
            if (proposed > 0) {
                Text(
                    text = "Trier",
                    color = Moun.accent,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .clickable { AppState.showInbox.value = true }
                        .padding(start = 8.dp),
                )
            }
        }
        actions.forEachIndexed { index, action ->
            val isAdded = action.taskId != null
            val isChecked = isAdded || index in selected
            val isSuggestion = action.taskStatus == "proposed"
            val isCancelled = action.taskStatus == "cancelled"
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !isAdded) {
                        if (index in selected) selected.remove(index) else selected.add(index)
                    },
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Order matters: a cancelled or proposed action keeps its status icon even when it
                // is checked or already added.
                val icon = when {
                    isCancelled -> Icons.Outlined.Block
                    isSuggestion -> Icons.Outlined.Inbox
                    isChecked -> Icons.Filled.CheckBox
                    else -> Icons.Filled.CheckBoxOutlineBlank
                }
                // Added actions are tinted ok, while ones only selected for adding use the accent
                // color.
                val tint = when {
                    isCancelled -> Moun.muted
                    isSuggestion -> Moun.accent
                    isAdded -> Moun.ok
                    isChecked -> Moun.accent
                    else -> Moun.muted
                }
                Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(action.title, color = if (isCancelled) Moun.muted else Moun.ink)
                    // An owner X and a due Y give "X · Y". If both are null the text is empty, so
                    // no meta line is shown.
                    val meta = listOfNotNull(action.owner, action.due).joinToString(" · ")
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (meta.isNotEmpty()) {
                            Text(meta, color = Moun.muted, fontSize = 12.5.sp)
                        }
                        // The pill is only shown when there is a label. Any status other than
                        // proposed or cancelled gets the ok color.
                        action.statusLabel?.let { label ->
                            val accent = when (action.taskStatus) {
                                "proposed" -> Moun.accent
                                "cancelled" -> Moun.muted
                                else -> Moun.ok
                            }
                            Text(
                                text = label,
                                color = accent,
                                fontSize = 11.5.sp,
                                modifier = Modifier
                                    .clip(CircleShape)
                                    .background(accent.copy(alpha = 0.12f))
                                    .padding(horizontal = 7.dp, vertical = 1.dp),
                            )
                        }
                    }
                }
            }
        }
        when {
            // Pending suggestions take priority: while any action is still "proposed", the add
            // button is hidden, even if unchecked actions remain.
            proposed > 0 -> {
                // One pending action gives the singular text. Three give "3 actions à trier dans
                // la boîte."
                val inboxLabel = if (proposed == 1) "1 action à trier dans la boîte."
                    else "$proposed actions à trier dans la boîte."
                Text(inboxLabel, color = Moun.muted, fontSize = 12.5.sp)
            }
            allAdded -> Text("Ajoutées aux tâches", color = Moun.ok, fontSize = 12.5.sp)
            else -> {
                val label = "Ajouter aux tâches (${selected.size})"
                // The label shows the selection size, such as "(2)", and the button is disabled
                // when nothing is selected.
                GhostButton(label, {
                    scope.launch {
                        try {
                            // The call returns how many tasks were created. Zero gets its own
                            // message instead of a success message.
                            val added = AppState.repository().addTasksFromActions(detail.id, output.id, selected)
                            onMessage(if (added == 0) "Aucune nouvelle tâche." else "Tâches ajoutées.")
                        } catch (e: Exception) {
                            // If the exception has no message, a generic text is shown instead.
                            onMessage(e.message ?: "Ajout impossible.")
                        }
                    }
                }, enabled = selected.isNotEmpty())
            }
        }
    }
}
