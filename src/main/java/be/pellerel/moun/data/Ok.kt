/*
 * Serializable result holding only a nullable success flag, which is null when the field is
 * absent.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class Ok(val ok: Boolean? = null)
