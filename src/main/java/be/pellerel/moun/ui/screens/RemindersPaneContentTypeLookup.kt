/*
 * Adapts a per-reminder content-type function into a per-index lookup by reading items at that
 * index.
 */
package be.pellerel.moun.ui.screens

import be.pellerel.moun.reminders.Reminder

private class RemindersPaneContentTypeLookup(
    private val contentType: Function1<Reminder, Any?>,
    private val items: List<Reminder>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
