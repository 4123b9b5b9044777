/*
 * Starts delegation for one stalled task by resetting the person text and then pointing delegating
 * at the task, so no name typed for an earlier task carries over.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import be.pellerel.moun.data.StalledTask

internal class ReviewScreenAssignAction(
    private val task: StalledTask,
    private val person: MutableState<String>,
    private val delegating: MutableState<StalledTask?>
) : Function0<Unit> {
    override fun invoke() {
        person.value = ""
        delegating.value = task
    }
}
