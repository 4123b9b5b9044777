package be.pellerel.moun.data

import kotlinx.serialization.Serializable

/** A suspected duplicate pair of items. */
@Serializable
data class DuplicatePair(val a: Side, val b: Side) {
    /** Key built from the ids of both sides, in the order `a`-`b`. */
    val key: String
        get() = "${a.id}-${b.id}"

    @Serializable
    data class Side(
        val id: Int,
        val title: String,
        val kind: String = "todo",
        val dueAt: String? = null,
        val entityName: String? = null,
        // The creation timestamp of the item.
        val createdAt: String? = null,
    )
}
