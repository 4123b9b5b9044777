/*
 * Serializable invite URL, with an expiry string that defaults to null.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class InviteLink(
    val url: String,
    val expiresAt: String? = null,
)
