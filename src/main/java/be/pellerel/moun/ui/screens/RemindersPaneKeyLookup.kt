package be.pellerel.moun.ui.screens

import be.pellerel.moun.reminders.Reminder

private class RemindersPaneKeyLookup(
    private val key: Function1<Reminder, Any>,
    private val items: List<Reminder>,
) : Function1<Int, Any> {
    /**
     * Turns a per-reminder key into a per-index one; index must point into items.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
