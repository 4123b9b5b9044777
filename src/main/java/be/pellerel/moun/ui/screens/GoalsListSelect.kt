/*
 * A no-argument callback that writes its fixed goal into the shared selected state each time it is
 * invoked.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState

import be.pellerel.moun.data.Goal

import kotlin.jvm.functions.Function0

private class GoalsListSelect(
    private val goal: Goal,
    private val selected: MutableState<Goal?>,
) : Function0<Unit> {
    override fun invoke() = selected::value.set(goal)
}
