package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState

import be.pellerel.moun.data.AgendaTask
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.GoalData

/** Turn the task into a goal server-side, then notify and close the sheet; failures show as the error. */
internal class TaskGoalSaver(
    private val task: AgendaTask,
    private val saved: () -> Unit,
    private val onClose: () -> Unit,
    private val error: MutableState<String?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            // The decoded goal is discarded; decoding only makes an unreadable reply throw, so
            // saved and onClose run only after a valid body.
            Api.sendRaw("api/m/tasks/${task.id}/goal", "POST", emptyMap())
                .let { Api.json.decodeFromString(GoalData.serializer(), it) }
            saved()
            onClose()
        } catch (e: Exception) {
            // An exception without a message stores null here.
            error.value = e.message
        }
    }
}
