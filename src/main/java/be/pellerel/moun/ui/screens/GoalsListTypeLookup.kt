/*
 * Maps a list index to the content type computed for the goal there.
 */
package be.pellerel.moun.ui.screens

import be.pellerel.moun.data.Goal

class GoalsListTypeLookup(
    val contentType: (Goal) -> Any?,
    val items: List<Goal>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
