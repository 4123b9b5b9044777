package be.pellerel.moun.ui.screens

import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Ok

internal class GoalDetailSheetDelete(
    private val goalId: Int,
    private val changed: () -> Unit,
    private val onClose: () -> Unit,
) {
        suspend operator fun invoke() {
    // Any failure, including a bad reply, is ignored; listeners are still notified and the sheet
    // closes.
    runCatching { Api.json.decodeFromString(Ok.serializer(), Api.sendRaw("api/m/goals/$goalId", "DELETE", emptyMap<String, Any?>())) }
    changed()
    onClose()
}
}
