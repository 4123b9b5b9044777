/*
 * Marks a task received on the server, then signals the change app-wide and to the caller, with
 * busy set during the call.
 */
package be.pellerel.moun.ui.components

import androidx.compose.runtime.MutableState

import be.pellerel.moun.AppState
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Ok

internal suspend fun waitingActionsReceive(

    taskId: Int,

    onReceived: () -> Unit,

    onError: (String) -> Unit,

    busy: MutableState<Boolean>,

) {

    busy.value = true

    try {

        Api.json.decodeFromString(

            Ok.serializer(),

            Api.sendRaw("api/m/tasks/" + taskId, "PATCH", mapOf("received" to true)),

        )

        // Runs only after the response decodes as Ok; a failure skips both notifications.
        AppState.tasksDidChange()

        onReceived()

    } catch (e: Exception) {

        onError(e.message ?: "Erreur")

    }

    busy.value = false

}
