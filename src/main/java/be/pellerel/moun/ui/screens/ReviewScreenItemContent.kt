/*
 * Builds one stalled-task row by casting the list element at index to StalledTask and handing
 * StalledLine five callbacks plus a busy flag. Four callbacks are action objects bound to this
 * task and the shared MutableStates, and the Split callback also gets the splitting state.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import be.pellerel.moun.data.ReviewData
import be.pellerel.moun.data.StalledTask
import kotlinx.coroutines.CoroutineScope

/**
 * Row for one stalled task in the review list; the callbacks are remembered per task.
 */
@Composable
internal fun LazyItemScope.ReviewScreenItemContent(
    items: List<*>,
    scope: CoroutineScope,
    busy: MutableState<Set<String>>,
    data: MutableState<ReviewData?>,
    error: MutableState<String?>,
    splitting: MutableState<Triple<StalledTask, String, Boolean>?>,
    person: MutableState<String>,
    delegating: MutableState<StalledTask?>,
    index: Int,
) {
  // items is List<*>, so an element of another type at index fails here with ClassCastException.
  val t = items[index] as StalledTask
  StalledLine(
      task = t,
      busy = busy.value.contains("t${t.id}"),
      onToday = remember(scope, t) {
        ReviewScreenTodayAction(
            task = t,
            scope = scope,
            busy = busy,
            data = data,
            error = error
        )
      },
      onSplit = remember(scope, t) {
        ReviewScreenSplitAction(
            task = t,
            scope = scope,
            splitting = splitting,
            error = error
        )
      },
      onDelegate = remember(t) {
        ReviewScreenAssignAction(
            task = t,
            person = person,
            delegating = delegating
        )
      },
      onKeep = remember(scope, t) {
        ReviewScreenKeepAction(
            task = t,
            scope = scope,
            busy = busy,
            data = data,
            error = error
        )
      },
      onDrop = remember(scope, t) {
        ReviewScreenDropAction(
            task = t,
            scope = scope,
            busy = busy,
            data = data,
            error = error
        )
      },
  )
}
