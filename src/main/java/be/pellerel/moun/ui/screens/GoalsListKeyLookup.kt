/*
 * Maps a list index to the key of the goal at that position.
 */
package be.pellerel.moun.ui.screens

import be.pellerel.moun.data.Goal

class GoalsListKeyLookup(
    val key: (Goal) -> Any,
    val items: List<Goal>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
