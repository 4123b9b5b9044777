package be.pellerel.moun.data

import kotlinx.serialization.Serializable

/** Une tâche à faire. */
@Serializable
data class DerivedTask(
    val id: Int,
    val title: String,
    val status: String = "open",
    val dueAt: String? = null,
    val kind: String = "todo",
)
