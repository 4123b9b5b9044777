/*
 * Serializable pair of key and name strings, both required when decoding.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class Speaker(val key: String, val name: String)
