package be.pellerel.moun.widget

import kotlinx.serialization.Serializable

// Serialization minimale pour le widget d'accueil.
@Serializable
data class WidgetSnapshot(
    val nextTitle: String? = null,
    val nextStartsAt: String? = null,
    val nextAllDay: Boolean = false,
    val tasksToday: Int = 0,
    val tasksLate: Int = 0,
    val assistantName: String = "Giny",
    // Taches finies "aujourd'hui" + le jour auquel ce compte se rapporte.
    val doneToday: Int = 0,
    val doneDay: String? = null,
)
