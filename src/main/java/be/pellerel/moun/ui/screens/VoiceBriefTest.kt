package be.pellerel.moun.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import be.pellerel.moun.data.Api
import java.io.File

/** Builds a test briefing on the backend, refreshes the voice state,
 *  and surfaces the outcome. */
internal suspend fun testVoice(
    context: Context,
    note: MutableState<String?>,
    state: MutableState<VoiceState?>,
    testing: MutableState<Boolean>,
) {
    try {
        val res = Api.sendRaw("api/m/voice/test", "POST", emptyMap())
        val result = Api.json.decodeFromString<VoiceTestResult>(res)
        // A fresh briefing exists now — drop any cached audio so playback pulls it anew.
        File(context.cacheDir, briefCacheName()).delete()
        note.value = if (result.sent) "Vocal envoyé dans ton groupe Assistant"
        else "Vocal prêt, écoute-le sur l'accueil"
        // Refetched only after the test succeeded; a failure here also ends up in note.
        val fresh = Api.raw(Api.authorized("api/m/voice", emptyMap()).get().build())
        state.value = Api.json.decodeFromString(fresh)
    } catch (e: Exception) {
        // A null message clears the note rather than showing text.
        note.value = e.message
    } finally {
        // Cleared on every path, so the test control is released even after errors.
        testing.value = false
    }
}
