package be.pellerel.moun.data

import java.time.Instant
import kotlinx.serialization.Serializable

// Une micro-étape d'un objectif. status : "open" | "done".
@Serializable
data class GoalStep(
    val id: Int,
    val title: String,
    val dueAt: String? = null,
    val status: String = "open",
) {
    /**
     * Recomputed from dueAt on each access; never serialized.
     */
    val due: Instant? get() = iso(dueAt)
    /**
     * Any status other than "done" counts as not done.
     */
    val isDone get() = status == "done"
}
