package be.pellerel.moun.ui.screens

import be.pellerel.moun.Auth

/** Déconnexion depuis l'écran de consentement. */
internal suspend fun signOutOnCancel() {
    // Cancelling the consent screen also signs out, the same as declining.
    Auth.signOut()
}
