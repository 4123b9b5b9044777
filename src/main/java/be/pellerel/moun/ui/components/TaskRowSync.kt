/*
 * Sends a PATCH marking the task done, waits 600 ms, then reloads.
 */
package be.pellerel.moun.ui.components

import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Ok
import be.pellerel.moun.data.TaskItem

internal suspend fun taskRowSync(reload: suspend () -> Unit, task: TaskItem) {

    // Failures are discarded, so the reload happens even if the PATCH fails.
    runCatching {

        Api.json.decodeFromString(

            Ok.serializer(),

            Api.sendRaw("api/m/tasks/" + task.id, "PATCH", mapOf("done" to true)),

        )

    }

    kotlinx.coroutines.delay(600)

    reload()

}
