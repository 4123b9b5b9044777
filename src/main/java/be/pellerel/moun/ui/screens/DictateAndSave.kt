/*
 * Finishes a voice dictation and shows the transcribed text with a saved banner for six seconds.
 * It also schedules a reminder sync, then clears both and reloads the home data through loadHome.
 */
package be.pellerel.moun.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.HomeData
import be.pellerel.moun.data.Me
import be.pellerel.moun.recording.VoiceRecorder
import be.pellerel.moun.reminders.Reminders
import kotlinx.coroutines.delay
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun dictateAndSave(dictation: VoiceRecorder,
                                   context: Context,
                                   heard: MutableState<String?>,
                                   noteSaved: MutableState<Boolean>,
                                   data: MutableState<HomeData?>,
                                   error: MutableState<String?>,
                                   me: State<Me?>
) {
    // If finishRaw yields null, the function returns at once, so nothing is shown, synced or
    // reloaded.
    val response = dictation.finishRaw() ?: return
    // The server echoes the transcribed text; a malformed reply just leaves it empty.
    val text = runCatching { Api.json.parseToJsonElement(response).jsonObject["text"]?.jsonPrimitive?.content }.getOrNull()
    heard.value = text
    Reminders.syncSoon(context)
    noteSaved.value = true
    // The reload waits behind this six-second pause, so the home data refreshes only after the
    // banner clears.
    delay(6000)
    noteSaved.value = false
    heard.value = null
    loadHome(context, data, error, me)
}
