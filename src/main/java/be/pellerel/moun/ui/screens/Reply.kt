/*
 * Wraps a single reply string as a data class that kotlinx.serialization can encode and decode.
 */
package be.pellerel.moun.ui.screens

import kotlinx.serialization.Serializable

@Serializable
internal data class Reply(val reply: String)
