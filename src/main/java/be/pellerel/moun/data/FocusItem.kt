/*
 * Describes one focus entry as an immutable record; only id and title are required, other fields
 * take defaults.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing optional key takes that field's default value.
 */
@Serializable
data class FocusItem(
    val id: Int,
    val title: String,
    val kind: String = "todo",
    val dueAt: String? = null,
    val entityName: String? = null,
    val reason: String = "",
    val late: Boolean = false,
    val pinned: Boolean = false,
    val postponeCount: Int = 0,
    val estimateMinutes: Int? = null,
)
