/*
 * Key function that ignores its item and always returns null.
 */
package be.pellerel.moun.ui.screens

private object RemindersPaneNullKey : Function1<Any, Nothing?> {
    override operator fun invoke(item: Any): Nothing? = null
}
