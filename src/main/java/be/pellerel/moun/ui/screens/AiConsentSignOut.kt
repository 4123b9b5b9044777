package be.pellerel.moun.ui.screens

import be.pellerel.moun.Auth

/** Déconnexion depuis l'écran de consentement. */
internal suspend fun signOutFromConsent() {
    // Declining consent signs the user out instead of continuing without it.
    Auth.signOut()
}
