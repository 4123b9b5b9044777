package be.pellerel.moun.data

import kotlinx.serialization.Serializable

// Lien Google : une simple URL.
@Serializable
data class GoogleLink(val url: String)
