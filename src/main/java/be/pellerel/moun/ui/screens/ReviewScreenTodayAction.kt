/*
 * Binds one stalled task to reviewScreenAct with act "today", giving a no-argument callback for
 * the row.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import be.pellerel.moun.data.ReviewData
import be.pellerel.moun.data.StalledTask
import kotlinx.coroutines.CoroutineScope

internal class ReviewScreenTodayAction(
    private val task: StalledTask,
    private val scope: CoroutineScope,
    private val busy: MutableState<Set<String>>,
    private val data: MutableState<ReviewData?>,
    private val error: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        // Only the act string separates this from the Keep and Drop actions, which share the same
        // states.
        reviewScreenAct(scope = scope, busy = busy, data = data, error = error, task = task, act = "today")
    }
}
