/*
 * Serializable holder for an integer id, which decodes to 0 when absent.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class Created(val id: Int = 0)
