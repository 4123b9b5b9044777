package be.pellerel.moun.data

import kotlinx.serialization.Serializable

/**
 * Only id and title are required when decoding; other fields fall back to defaults.
 */
@Serializable
data class StalledTask(
    val id: Int,
    val title: String,
    val kind: String = "todo",
    val dueAt: String? = null,
    val entityName: String? = null,
    val postponeCount: Int = 0,
    val reason: String = "",
)
