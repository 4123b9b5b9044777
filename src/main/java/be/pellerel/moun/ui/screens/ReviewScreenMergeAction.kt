/*
 * Turns reviewScreenMerge into a two-Int callback for one duplicate pair, so the caller supplies
 * only the two numbers.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import be.pellerel.moun.data.DuplicatePair
import be.pellerel.moun.data.ReviewData
import kotlinx.coroutines.CoroutineScope

internal class ReviewScreenMergeAction(
    private val pair: DuplicatePair,
    private val scope: CoroutineScope,
    private val busy: MutableState<Set<String>>,
    private val data: MutableState<ReviewData?>,
    private val error: MutableState<String?>
) : Function2<Int, Int, Unit> {
    override fun invoke(first: Int, second: Int) {
        // The two Ints are passed through unchanged as first and second, together with the
        // captured pair and the shared states.
        reviewScreenMerge(scope = scope, busy = busy, data = data, error = error, pair = pair, first = first, second = second)
    }
}
