package be.pellerel.moun.reminders

import kotlinx.serialization.Serializable

/**
 * Un rappel de GET api/m/reminders. kind "custom" : posé par l'utilisateur ; les autres sont les
 * alarmes programmées par ailleurs. occurrence : la prochaine occurrence, en clair ; at : son
 * heure (HH:mm:ss) ; fireAt : l'instant ISO-8601 où elle sonne ; repeatLabel : null si unique.
 */
@Serializable
data class Reminder(
    val id: Int,
    val kind: String = "custom",
    val body: String = "",
    val occurrence: String = "",
    val at: String = "",
    val repeatLabel: String? = null,
    val fireAt: String? = null,
)
