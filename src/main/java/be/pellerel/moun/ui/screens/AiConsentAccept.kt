/*
 * Turns AI consent on through Auth, publishing progress in busy and failure text in error.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import be.pellerel.moun.Auth
import be.pellerel.moun.data.ApiError

/** Enregistre le consentement ; [busy] reste actif pendant l'appel. */
internal suspend fun aiConsentAccept(busy: MutableState<Boolean>, error: MutableState<String?>) {
    busy.value = true; error.value = null
    try {
        Auth.setAiConsent(true)
    } catch (e: ApiError) {
        // Code 0 is treated as an unreachable server; any other code shows the error's own
        // message.
        error.value = if (e.code != 0) e.message else "Serveur injoignable. Réessaie."
    } catch (e: Exception) {
        error.value = "Serveur injoignable. Réessaie."
    }
    busy.value = false
}
