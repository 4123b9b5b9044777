/*
 * Callback that, when invoked, calls setTasksMoving with null on the shared moving state.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import be.pellerel.moun.data.AgendaTask

internal class ClearMovingAction(
    private val moving: MutableState<AgendaTask?>,
) : () -> Unit {
    override fun invoke() {
        setTasksMoving(moving, null)
    }
}
