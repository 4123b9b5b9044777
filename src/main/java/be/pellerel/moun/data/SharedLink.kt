/*
 * Serializable link record whose parts and expiresAt may be absent, defaulting to empty and null.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class SharedLink(
    val id: Int,
    val url: String,
    val parts: List<String> = emptyList(),
    val expiresAt: String? = null
)
