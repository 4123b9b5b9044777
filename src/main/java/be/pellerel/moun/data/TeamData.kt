/*
 * Holds team state for kotlinx.serialization: a membership flag, owner name, members and invites,
 * with defaults so absent keys decode to false, null or empty lists.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class TeamData(
    val member: Boolean = false,
    val ownerName: String? = null,
    val members: List<Member> = emptyList(),
    val invites: List<Invite> = emptyList(),
) {
    @Serializable
    data class Member(
        val tenantId: Int,
        val name: String,
        val email: String = "",
        val joinedAt: String? = null,
        val lastSeen: String? = null,
        val monthCostUsd: Double = 0.0,
    )

    /**
     * An invite needs only its id; label and timestamps are nullable strings stored unparsed.
     */
    @Serializable
    data class Invite(
        val id: Int,
        val label: String? = null,
        val expiresAt: String? = null,
        val createdAt: String? = null,
    )
}
