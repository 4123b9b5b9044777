/*
 * Binds one stalled task to reviewScreenSplit as a no-argument callback.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import be.pellerel.moun.data.StalledTask
import kotlinx.coroutines.CoroutineScope

internal class ReviewScreenSplitAction(
    private val task: StalledTask,
    private val scope: CoroutineScope,
    private val splitting: MutableState<Triple<StalledTask, String, Boolean>?>,
    private val error: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        // Unlike the other task actions, this one passes the splitting state and no busy or data
        // state.
        reviewScreenSplit(scope = scope, splitting = splitting, error = error, task = task)
    }
}
