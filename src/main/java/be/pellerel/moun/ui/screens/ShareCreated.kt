/*
 * Serializable value holding the single url string of a created share.
 */
package be.pellerel.moun.ui.screens

import kotlinx.serialization.Serializable

@Serializable
internal data class ShareCreated(val url: String)
