package be.pellerel.moun.data

import kotlinx.serialization.Serializable

/** Prep content. */
@Serializable
data class PrepData(val prep: String)
