/*
 * Asks Auth to delete the account, then closes the confirmation on success or stores the exception
 * message, with a French fallback, in deleteError.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import be.pellerel.moun.Auth

internal suspend fun deleteAccountAction(
    confirmDelete: MutableState<Boolean>,
    deleteError: MutableState<String?>,
    deleting: MutableState<Boolean>,
) {
    try {
        Auth.deleteAccount()
        confirmDelete.value = false
    } catch (cause: Exception) {
        deleteError.value = cause.message ?: "Suppression impossible pour le moment."
    }
    // Runs after either branch, so the deleting flag is reset.
    deleting.value = false
}
