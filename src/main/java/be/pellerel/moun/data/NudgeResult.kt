/*
 * Serializable result with a nullable success flag and a message that defaults when absent.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class NudgeResult(
    val ok: Boolean? = null,
    val message: String = ""
)
