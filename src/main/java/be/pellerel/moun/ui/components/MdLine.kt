/*
 * Sorts a text line into a heading with a level, a bullet with a depth, or a paragraph.
 */
package be.pellerel.moun.ui.components

/**
 * Being sealed, a when over MdLine can list all three cases without an else branch.
 */
internal sealed interface MdLine {
    data class Heading(val text: String, val level: Int) : MdLine
    data class Bullet(val text: String, val depth: Int) : MdLine
    data class Paragraph(val text: String) : MdLine
}
