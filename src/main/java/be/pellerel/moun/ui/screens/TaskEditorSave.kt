package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import be.pellerel.moun.AppState
import be.pellerel.moun.data.AgendaTask
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Created
import be.pellerel.moun.data.Ok
import java.time.LocalDateTime

// The PATCH/POST submission for TaskEditorSheet: updates an existing task or creates a new one.
internal suspend fun saveTask(
    task: AgendaTask?,
    saved: () -> Unit,
    onClose: () -> Unit,
    hasDue: MutableState<Boolean>,
    due: MutableState<LocalDateTime>,
    person: MutableState<String>,
    kind: MutableState<String>,
    minutes: MutableState<Int?>,
    title: MutableState<String>,
    goalId: MutableState<Int?>,
    areaId: MutableState<Int?>,
    error: MutableState<String?>,
) {
    // With no due date, dueAt is sent as null.
    val dueValue = if (hasDue.value) due.value.toIso() else null
    // A todo is assigned to "me"; any other kind goes to the named person, if one is given.
    val recipient = person.value.trim()
    val assignee = when (kind.value) {
        "todo" -> "me"
        else -> recipient.ifBlank { null }
    }
    // Keep the entity link only when the name still matches the original task's entity.
    val entityId = if (kind.value != "todo" && task != null && recipient.isNotBlank() && recipient == task.entityName) task.entityId else null
    // A waiting task sends no estimate.
    val estimate = if (kind.value == "waiting") null else minutes.value
    try {
        if (task != null) {
            val patch = mapOf(
                "title" to title.value, "dueAt" to dueValue, "goalId" to goalId.value, "areaId" to areaId.value,
                "kind" to kind.value, "assignee" to assignee, "entityId" to entityId, "estimateMinutes" to estimate,
            )
            Api.json.decodeFromString(Ok.serializer(), Api.sendRaw("api/m/tasks/${task.id}", "PATCH", patch))
        } else {
            // The create body has no entityId, so a new task starts without an entity link.
            val body = mapOf(
                "title" to title.value, "dueAt" to dueValue, "kind" to kind.value,
                "assignee" to assignee, "goalId" to goalId.value, "areaId" to areaId.value,
                "estimateMinutes" to estimate,
            )
            Api.json.decodeFromString(Created.serializer(), Api.sendRaw("api/m/tasks", "POST", body))
        }
        // Runs only when the reply decodes; on any failure the sheet stays open and error holds
        // the message.
        AppState.tasksDidChange(); saved(); onClose()
    } catch (e: Exception) {
        error.value = e.message
    }
}
