package be.pellerel.moun.reminders

import kotlinx.serialization.Serializable

/** Réponse de GET api/m/reminders. */
@Serializable
data class ReminderList(val reminders: List<Reminder> = emptyList())
