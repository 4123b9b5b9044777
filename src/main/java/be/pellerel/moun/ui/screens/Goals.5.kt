package be.pellerel.moun.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Goal
import be.pellerel.moun.data.GoalData
import be.pellerel.moun.data.GoalStep
import be.pellerel.moun.data.Ok
import java.time.LocalDateTime
import kotlinx.coroutines.launch

@Composable
fun GoalDetailSheet(
    goalId: Int,
    changed: () -> Unit,
) {
    // These remember calls have no key, so their state is kept across recompositions even if
    // goalId changes.
    var goal by remember { mutableStateOf<Goal?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var titleDraft by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf(false) }
    var dueDate by remember { mutableStateOf(LocalDateTime.now()) }
    var descriptionDraft by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Error is cleared only after a successful decode; on failure the previous goal stays shown
    // alongside the message.
    suspend fun load() {
        try {
            val request = Api.authorized("api/m/goals/$goalId", emptyMap()).get().build()
            val s = Api.raw(request)
            goal = Api.json.decodeFromString(GoalData.serializer(), s).goal
            error = null
        } catch (e: Exception) {
            error = e.message
        }
    }

    // The server's reply replaces the local goal, and changed() runs only when the request and
    // decode both succeed.
    fun patch(body: Map<String, Any>) = scope.launch {
        try {
            val s = Api.sendRaw("api/m/goals/$goalId", "PATCH", body)
            goal = Api.json.decodeFromString(GoalData.serializer(), s).goal
            changed()
        } catch (e: Exception) {
            error = e.message
        }
    }

    fun tick(s: GoalStep) = scope.launch {
        // A failed toggle is ignored; the goal is reloaded either way.
        runCatching {
            // Sends the inverse of the step's state as captured when tick was called, not its
            // current value.
            val response = Api.sendRaw("api/m/tasks/${s.id}", "PATCH", mapOf("done" to !s.isDone))
            Api.json.decodeFromString(Ok.serializer(), response)
        }
        load()
        changed()
    }
}
