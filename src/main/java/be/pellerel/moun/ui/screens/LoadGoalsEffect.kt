package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import be.pellerel.moun.data.Goal

// Effect body of GoalsList: reloads the goals for the current filter.
suspend fun loadGoalsEffect(
    closed: MutableState<Boolean>,
    goals: MutableState<List<Goal>>,
    error: MutableState<String?>,
) {
    // All three states are passed straight to goalsListLoad without being read here.
    goalsListLoad(closed, goals, error)
}
