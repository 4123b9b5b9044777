/*
 * Serializable wrapper for a list of Template values; a missing list decodes as empty.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class TemplatesResponse(
    val templates: List<Template> = emptyList(),
)
