package be.pellerel.moun.ui.screens

import be.pellerel.moun.Auth

/**
 * Suspends until Auth.signOut returns; exceptions reach the caller.
 */
private suspend fun signOutAction() {
    Auth.signOut()
}
