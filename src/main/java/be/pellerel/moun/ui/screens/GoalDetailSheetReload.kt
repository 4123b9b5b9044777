/*
 * Loads one goal into the shared goal and error states through goalDetailLoad, then runs changed
 * once that call returns.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState

import be.pellerel.moun.data.Goal

internal class GoalDetailSheetReload(
    private val changed: () -> Unit,
    private val goalId: Int,
    private val goal: MutableState<Goal?>,
    private val error: MutableState<String?>,
) {
        suspend operator fun invoke() { goalDetailLoad(goalId, goal, error); changed() }
}
