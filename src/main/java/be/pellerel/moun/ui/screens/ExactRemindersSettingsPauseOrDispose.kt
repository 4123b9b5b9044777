/*
 * Supplies the result a resume/pause lifecycle effect must return; its pause-or-dispose step runs
 * no cleanup.
 */
package be.pellerel.moun.ui.screens

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal class ExactRemindersSettingsPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
    }
}
