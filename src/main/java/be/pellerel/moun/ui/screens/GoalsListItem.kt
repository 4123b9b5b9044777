/*
 * Draws the goal at position i in items as a GoalRow whose click writes that goal into selected.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import be.pellerel.moun.data.Goal

@Composable
fun LazyItemScope.GoalsListItem(
    i: Int,
    items: List<Goal>,
    selected: MutableState<Goal?>,
) {
    // i must be a valid index into items.
    items[i].let { goal ->
        GoalRow(
            goal = goal,
            onClick = {
                selected.value = goal
            },
        )
    }
}
