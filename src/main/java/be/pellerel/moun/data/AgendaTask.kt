package be.pellerel.moun.data

import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.Serializable

/** One agenda task. */
@Serializable
data class AgendaTask(
    val id: Int,
    val title: String,
    val kind: String = "todo", // todo | promise | waiting
    val dueAt: String? = null,
    val status: String = "open", // open | idea | proposed | done
    val doneAt: String? = null,
    val archivedAt: String? = null,
    val entityName: String? = null,
    val sourceEntryId: Int? = null,
    val recordingId: Int? = null,
    val goalId: Int? = null,
    val goalTitle: String? = null,
    val areaId: Int? = null,
    val areaName: String? = null,
    val assignee: String? = null,
    val entityId: Int? = null,
    /** Where this task came from. */
    val origin: TaskOrigin? = null,
    val proposedAt: String? = null,
    val late: Boolean? = null,
    val suggestion: TaskSuggestion? = null,
    val pinned: Boolean? = null,
    val estimateMinutes: Int? = null,
    val postponeCount: Int? = null,
    val followUpAt: String? = null,
    val chase: Boolean? = null,
) {
    /**
     * Computed on each read with no backing field, so kotlinx.serialization neither writes nor
     * reads it; only dueAt is stored.
     */
    val due: Instant? get() = iso(dueAt)
    /**
     * Status must match exactly; any other value is not done.
     */
    val isDone: Boolean get() = status == "done"
    val isIdea: Boolean get() = status == "idea"
    /**
     * A null pinned counts as not pinned.
     */
    val isPinned: Boolean get() = pinned == true
    /**
     * Only the presence of archivedAt counts, regardless of status, so a done task can also be
     * archived.
     */
    val isArchived: Boolean get() = archivedAt != null
    val isWaiting: Boolean get() = kind == "waiting"
    val isPromise: Boolean get() = kind == "promise"
    val isProposed: Boolean get() = status == "proposed"
    /** Open waiting task flagged to be chased. */
    val toChase: Boolean get() = kind == "waiting" && status == "open" && chase == true

    /** Explicit lateness if given, else an unfinished task due before today. */
    val isLate: Boolean
        get() = late
            ?: (!isDone && due?.let { it.localDate().isBefore(LocalDate.now()) } == true)

    val personName: String? get() = personNameOf(assignee, entityName)
    /**
     * Unlike personName, the label also depends on kind, so the same person can be labelled
     * differently per task kind.
     */
    val personLabel: String? get() = personLabelOf(kind, assignee, entityName)
    /** The origin's recording, else the task's own recording. */
    val originRecordingId: Int? get() = origin?.recordingId ?: recordingId
}
