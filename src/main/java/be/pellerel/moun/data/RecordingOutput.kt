/*
 * Serializable record of one recording output; only id and kind are required, and all other fields
 * have defaults.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

/**
 * Fields missing from the input decode to these defaults.
 */
@Serializable
data class RecordingOutput(
    val id: Int,
    val kind: String,
    val title: String = "",
    val template: String? = null,
    val objective: String? = null,
    val status: String = "ready",
    val error: String? = null,
    val contentMd: String = "",
    val data: SummaryData? = null,
    val createdAt: String = "",
)
