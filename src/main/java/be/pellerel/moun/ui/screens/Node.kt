package be.pellerel.moun.ui.screens

/**
 * Un nœud de la hiérarchie, avec son texte et ses enfants.
 */
internal class Node(
    var text: String,
    val children: MutableList<Node> = mutableListOf()
)
