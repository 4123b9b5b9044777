/*
 * Renders one row of a lazy list of duplicate pairs as a PairLine, looked up by index in items.
 * The row shows as busy while its pair key is in the shared busy set. Its keep and apart actions
 * share this coroutine scope and the same busy, data and error state holders.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import be.pellerel.moun.data.DuplicatePair
import be.pellerel.moun.data.ReviewData
import kotlinx.coroutines.CoroutineScope

private class ReviewItemContent(
    private val items: List<DuplicatePair>,
    private val coroutineScope: CoroutineScope,
    private val busy: MutableState<Set<String>>,
    private val data: MutableState<ReviewData?>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val pair = items[index]
        // Both actions are remembered per coroutine scope and pair, so recomposition reuses them
        // until either changes.
        PairLine(
            pair = pair,
            busy = pair.key in busy.value,
            onKeep = remember(coroutineScope, pair) { ReviewScreenMergeAction(pair, coroutineScope, busy, data, error) },
            onApart = remember(coroutineScope, pair) { ReviewScreenApartAction(pair, coroutineScope, busy, data, error) },
        )
    }
}
