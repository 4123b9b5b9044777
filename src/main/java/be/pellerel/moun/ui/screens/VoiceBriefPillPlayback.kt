package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import java.time.LocalDate

/** The brief's cached audio carries its day: a new day fetches the new brief. */
internal fun briefCacheName() = "brief-${LocalDate.now()}.m4a"

/** Plays the briefing audio, keeping the pill's play/elapsed/loading state
 *  in sync. */
internal suspend fun playBriefInPill(
    player: VoicePlayer,
    playing: MutableState<Boolean>,
    started: MutableState<Boolean>,
    elapsed: MutableState<Double>,
    loading: MutableState<Boolean>,
) {
    try {
        player.play("api/voice/brief", emptyMap(), briefCacheName()) {
            playing.value = false
            started.value = false
            elapsed.value = 0.0
        }
        // Reached only if play did not throw, so a failed start leaves playing and started as they
        // were.
        started.value = true
        playing.value = true
    } catch (e: Exception) {
        // Playback failed; only the loading flag is reset below.
    } finally {
        // Cleared on success and failure alike.
        loading.value = false
    }
}
