/*
 * Serializable wrapper holding one integer, which defaults to zero.
 */
package be.pellerel.moun.ui.screens

import kotlinx.serialization.Serializable

/**
 * The default lets decoding succeed when the added field is absent.
 */
@Serializable
internal data class Added(val added: Int = 0)
