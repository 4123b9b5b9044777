/*
 * Signs out through Auth, as a suspend function that callers must run from a coroutine.
 */
package be.pellerel.moun.ui.screens

import be.pellerel.moun.Auth

internal suspend fun logout() {
    Auth.signOut()
}
