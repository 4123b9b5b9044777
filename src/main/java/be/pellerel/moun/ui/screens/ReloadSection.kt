/*
 * Runs the given suspending reload action once, in the caller's coroutine.
 */
package be.pellerel.moun.ui.screens

internal suspend fun reloadSection(reload: suspend () -> Unit) {
    reload()
}
