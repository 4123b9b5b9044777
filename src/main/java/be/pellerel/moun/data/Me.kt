package be.pellerel.moun.data

import kotlinx.serialization.Serializable

/**
 * The signed-in user. `teamOwnerName` and `aiConsent` are null unless set.
 */
@Serializable
data class Me(
    val name: String = "",
    val email: String = "",
    val account: String = "",
    val assistantName: String = "Giny",
    val ownerName: String = "",
    val whatsappLinked: Boolean = false,
    val teamMember: Boolean = false,
    val teamOwnerName: String? = null,
    val aiConsent: Boolean? = null,
)
