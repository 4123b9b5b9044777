/*
 * Serializable list of turns, empty when built without arguments.
 */
package be.pellerel.moun.ui.screens

import be.pellerel.moun.data.Turn
import kotlinx.serialization.Serializable

@Serializable
data class History(
    val turns: List<Turn> = emptyList(),
)
