package be.pellerel.moun.data

import kotlinx.serialization.Serializable

// --- Areas ---

@Serializable
data class AreasData(
    val areas: List<Area> = emptyList(),
    val suggestions: List<AreaSuggestion>? = null,
)
