package be.pellerel.moun.data

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * An agenda event. `startsAt`/`endsAt` are ISO-8601 instants; when `endsAt` is missing, [end] falls
 * back to one day after [start] for an [allDay] event and one hour otherwise. `origin` defaults to
 * "memory" ("gcal" marks a Google event); `status` defaults to "confirmed" ("pending" marks an event
 * awaiting the user).
 */
@Serializable
data class AgendaEvent(
    val id: Int,
    val title: String,
    val startsAt: String,
    val endsAt: String? = null,
    val allDay: Boolean = false,
    val location: String? = null,
    val notes: String? = null,
    val status: String = "confirmed",
    val origin: String = "memory",
    val dateExpression: String? = null,
    val entityName: String? = null,
    val sourceEntryId: Int? = null,
    val recordingId: Int? = null,
    val prep: String? = null,
    /** Recordings linked to this event. */
    val recordings: List<EventRecording> = emptyList(),
) {
    /**
     * The `!!` throws whenever iso returns null for startsAt, and end's fallback reads start, so
     * it throws then too.
     */
    val start: Instant get() = iso(startsAt)!!
    /**
     * A timed event starting 09:00 without endsAt ends 10:00. An all-day one ends exactly 86,400
     * seconds later, not at a local midnight.
     */
    val end: Instant get() = iso(endsAt) ?: start.plusSeconds(if (allDay) 86_400 else 3_600)
    val isPending: Boolean get() = status == "pending"
    val isGoogle: Boolean get() = origin == "gcal"
}
