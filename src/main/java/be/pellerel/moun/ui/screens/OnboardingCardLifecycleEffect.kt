/*
 * Supplies a pause-or-dispose result whose callback does nothing, so a resume effect using it
 * needs no cleanup when paused or disposed.
 */
package be.pellerel.moun.ui.screens

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal class OnboardingCardLifecycleEffect(private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to undo on pause or dispose.
    }
}
