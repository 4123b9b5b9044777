package be.pellerel.moun.ui.screens

import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Ok

internal class GoalDetailSheetDelete(
    private val goalId: Int,
    private val changed: () -> Unit,
    private val onClose: () -> Unit,
) {
        suspend operator fun invoke() {
    // On any failure, including a bad reply, the goal stays: listeners are not notified and the
    // sheet stays open.
    runCatching { Api.json.decodeFromString(Ok.serializer(), Api.sendRaw("api/m/goals/$goalId", "DELETE", emptyMap<String, Any?>())) }
        .onFailure { return }
    changed()
    onClose()
}
}
