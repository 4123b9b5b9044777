/*
 * Saves the goal editor form. With an existing goal it PATCHes that goal; otherwise it POSTs a new
 * one. When the reply decodes, it runs saved and then onClose. If sending or decoding fails, the
 * sheet stays open and the exception message goes into the error state.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState

import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Goal
import be.pellerel.moun.data.GoalData

import java.time.LocalDateTime

internal class GoalEditorSheetSave(
    private val goal: Goal?,
    private val saved: () -> Unit,
    private val onClose: () -> Unit,
    private val title: MutableState<String>,
    private val target: MutableState<String>,
    private val current: MutableState<String>,
    private val unit: MutableState<String>,
    private val hasDue: MutableState<Boolean>,
    private val due: MutableState<LocalDateTime>,
    private val error: MutableState<String?>,
) {
        suspend operator fun invoke() {
    // The body is built before the try block, so an exception from GoalFormat.parse is not caught
    // here.
    val body = mapOf(
        "title" to title.value.trim(),
        "targetValue" to GoalFormat.parse(target.value),
        "currentValue" to GoalFormat.parse(current.value),
        "unit" to unit.value,
        "dueAt" to if (hasDue.value) due.value.toIso() else null,
    )
    try {
        val raw = goal?.let { Api.sendRaw("api/m/goals/${it.id}", "PATCH", body) }
            ?: Api.sendRaw("api/m/goals", "POST", body)
        // The decoded GoalData is discarded. A malformed reply throws, which skips saved and
        // onClose.
        Api.json.decodeFromString(GoalData.serializer(), raw)
        saved()
        onClose()
    } catch (e: Exception) { error.value = e.message }
}
}
