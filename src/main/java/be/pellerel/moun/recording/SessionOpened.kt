/*
 * Serializable session record; when decoding, missing live, event or title fields fall back to
 * true or null.
 */
package be.pellerel.moun.recording

import kotlinx.serialization.Serializable

@Serializable
data class SessionOpened(val id: Int, val live: Boolean = true, val event: LinkedEvent? = null, val title: String? = null)
