/*
 * Creates a task under one goal from the new-step form. It posts the trimmed title, the goal id
 * and an optional due time, then clears the form, reloads the goal and notifies listeners. Any
 * exception along the way goes into the error state.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState

import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Created
import be.pellerel.moun.data.Goal

import java.time.LocalDateTime

internal class GoalDetailSheetTask(
    private val goalId: Int,
    private val changed: () -> Unit,
    private val newStep: MutableState<String>,
    private val stepHasDue: MutableState<Boolean>,
    private val stepDue: MutableState<LocalDateTime>,
    private val goal: MutableState<Goal?>,
    private val error: MutableState<String?>,
) {
        suspend operator fun invoke() {
    try {
        val title = newStep.value.trim()
        // dueAt is sent as null when no due date is chosen, so the key is always present.
        val body = mapOf(
            "title" to title,
            "goalId" to goalId,
            "dueAt" to if (stepHasDue.value) stepDue.value.toIso() else null,
        )
        // The reply is decoded only as a check. If decoding fails, it throws before the form is
        // cleared or the goal is reloaded.
        Api.json.decodeFromString(Created.serializer(), Api.sendRaw("api/m/tasks", "POST", body))
        newStep.value = ""
        stepHasDue.value = false
        goalDetailLoad(goalId, goal, error)
        changed()
    } catch (e: Exception) { error.value = e.message }
}
}
