/*
 * Holds one serializable voice record; only id and name must be present, since the other fields
 * have defaults.
 */
package be.pellerel.moun.ui.screens

import kotlinx.serialization.Serializable

@Serializable
data class Voice(val id: Int, val name: String, val isOwner: Boolean = false, val lastHeardAt: String = "")
