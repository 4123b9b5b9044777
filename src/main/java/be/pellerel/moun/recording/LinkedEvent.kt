/*
 * Holds an event linked to a recording, in a form kotlinx.serialization can encode and decode.
 */
package be.pellerel.moun.recording

import kotlinx.serialization.Serializable

/**
 * Only id and title are required; fields missing from the input decode as null.
 */
@Serializable
data class LinkedEvent(
    val id: Int,
    val title: String,
    val startsAt: String? = null,
    val endsAt: String? = null,
    val contactName: String? = null,
    val location: String? = null,
    val prep: String? = null,
)
