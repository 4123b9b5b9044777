/*
 * Function object that returns null for any argument it receives.
 */
package be.pellerel.moun.ui.screens

object GoalsListNullKey : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? {
        return null
    }
}
