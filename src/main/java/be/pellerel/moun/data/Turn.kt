/*
 * Serializable record of an id, role and content, with an optional createdAt value.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class Turn(
    val id: Int,
    val role: String,
    val content: String,
    val createdAt: String = "",
)
