/*
 * Turns AI consent off through Auth; on failure it writes a message into error, and on success it
 * leaves any earlier error in place.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import be.pellerel.moun.Auth
import be.pellerel.moun.data.ApiError

/** Révoque l'autorisation d'usage de l'IA. */
internal suspend fun aiDataSheetRevoke(error: MutableState<String?>) {
    try {
        Auth.setAiConsent(false)
    } catch (e: ApiError) {
        // Code 0 gets the unreachable-server text.
        error.value = if (e.code != 0) e.message else "Serveur injoignable."
    } catch (e: Exception) {
        error.value = "Serveur injoignable."
    }
}
