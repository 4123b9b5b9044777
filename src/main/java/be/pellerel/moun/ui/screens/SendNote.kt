/*
 * Posts the typed note text to the notes endpoint, then clears the input, shows a saved banner for
 * four seconds and reloads the home data.
 */
package be.pellerel.moun.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.HomeData
import be.pellerel.moun.data.Me
import be.pellerel.moun.reminders.Reminders
import kotlinx.coroutines.delay

internal suspend fun sendNote(context: Context,
                             sendingNote: MutableState<Boolean>,
                             noteText: MutableState<String>,
                             noteSaved: MutableState<Boolean>,
                             data: MutableState<HomeData?>,
                             error: MutableState<String?>,
                             me: State<Me?>
) {
    sendingNote.value = true
    try {
        Api.sendRaw("api/m/notes", body = mapOf("text" to noteText.value))
        Reminders.syncSoon(context)
        noteText.value = ""
        noteSaved.value = true
        delay(4000)
        noteSaved.value = false
        loadHome(context, data, error, me)
    } catch (e: Exception) {
        error.value = e.message
    }
    // Reached both on success and after a caught exception, so the sending flag is reset either
    // way.
    sendingNote.value = false
}
