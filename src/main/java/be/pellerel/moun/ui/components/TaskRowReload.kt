/*
 * Waits 600 milliseconds, then calls the given reload function.
 */
package be.pellerel.moun.ui.components

internal suspend fun taskRowReload(reload: suspend () -> Unit) {

    kotlinx.coroutines.delay(600)

    reload()

}
