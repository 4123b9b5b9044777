/*
 * Binds one event to a handler as a no-argument callback, and each call passes that event on.
 */
package be.pellerel.moun.ui.screens

import be.pellerel.moun.data.AgendaEvent

internal class PlanningViewOpenEvent(
    private val onEvent: (AgendaEvent) -> Unit,
    private val event: AgendaEvent,
) : () -> Unit {
    override fun invoke() {
        onEvent(event)
    }
}
