package be.pellerel.moun.ui.screens

/** Reloads the recording from the summary section by awaiting [reload], the detail refetcher. */
internal class SummaryReloader(private val reload: suspend () -> Unit) {
  /**
   * Suspends until reload completes, so callers can sequence work after it.
   */
  suspend fun run() { reload() }
}
