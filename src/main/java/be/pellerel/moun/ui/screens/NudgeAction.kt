/*
 * Single-argument callback that forwards each received string to setTasksNudge with the nudge
 * state.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState

internal class NudgeAction(
    private val nudge: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setTasksNudge(nudge, it)
    }
}
