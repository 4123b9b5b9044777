/*
 * Holds one inbox edit as plain values, where only kind cannot be null.
 */
package be.pellerel.moun.ui.screens

/**
 * As a data class, two edits with equal fields compare equal.
 */
internal data class InboxEdit(
    val kind: String,
    val assignee: String?,
    val entityId: Int?,
    val dueAt: String?,
)
