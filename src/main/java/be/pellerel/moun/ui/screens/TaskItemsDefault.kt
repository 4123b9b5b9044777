package be.pellerel.moun.ui.screens

// Default per-item lambda for the task list items: always yields null.
object TaskItemsDefault : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
