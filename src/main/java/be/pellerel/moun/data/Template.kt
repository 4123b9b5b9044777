/*
 * Serializable template record where only key and name must be supplied and the other two fields
 * have defaults.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class Template(
    val key: String,
    val name: String,
    val description: String = "",
    val builtin: Boolean = false,
)
