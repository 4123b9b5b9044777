/*
 * A suspending action that asks the given store to reload.
 */
package be.pellerel.moun.ui.screens

internal class ReloadAgenda(private val store: AgendaStore) {
    suspend operator fun invoke() = store.reload()
}
