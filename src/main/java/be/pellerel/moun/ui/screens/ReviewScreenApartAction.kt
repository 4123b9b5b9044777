/*
 * Adapts reviewScreenApart into a no-argument callback for one duplicate pair, so a list row can
 * hold it as a plain () -> Unit.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import be.pellerel.moun.data.DuplicatePair
import be.pellerel.moun.data.ReviewData
import kotlinx.coroutines.CoroutineScope

internal class ReviewScreenApartAction(
    private val pair: DuplicatePair,
    private val scope: CoroutineScope,
    private val busy: MutableState<Set<String>>,
    private val data: MutableState<ReviewData?>,
    private val error: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        // Each call forwards the same captured pair and the busy, data and error states that the
        // other review actions also write to.
        reviewScreenApart(scope = scope, busy = busy, data = data, error = error, pair = pair)
    }
}
