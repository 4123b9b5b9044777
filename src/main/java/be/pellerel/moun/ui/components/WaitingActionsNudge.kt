/*
 * Calls nudgeTask with busy set, reporting its returned string or the failure message through the
 * callbacks.
 */
package be.pellerel.moun.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun waitingActionsNudge(

    onNudged: (String) -> Unit,

    context: Context,

    taskId: Int,

    onError: (String) -> Unit,

    busy: MutableState<Boolean>,

) {

    busy.value = true

    try {

        onNudged(nudgeTask(context, taskId))

    } catch (e: Exception) {

        // Uses "Erreur" when the exception carries no message.
        onError(e.message ?: "Erreur")

    }

    busy.value = false

}
