/*
 * Serializable holder of one integer archived field, defaulting to zero when absent.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class Archived(val archived: Int = 0)
