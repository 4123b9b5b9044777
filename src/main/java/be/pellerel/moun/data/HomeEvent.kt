/*
 * Serializable event record whose start instant is parsed from its startsAt text on each read.
 */
package be.pellerel.moun.data

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HomeEvent(
    val id: Int,
    val title: String,
    val startsAt: String,
    val allDay: Boolean = false,
    val location: String? = null,
    val pending: Boolean = false,
) {
    /**
     * Recomputed on every access; the !! throws NullPointerException if iso returns null.
     */
    val start: Instant get() = iso(startsAt)!!
}
