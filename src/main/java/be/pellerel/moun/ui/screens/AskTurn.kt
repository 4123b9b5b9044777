package be.pellerel.moun.ui.screens

import be.pellerel.moun.data.Answer

/** Un échange de la conversation : la question [q], la réponse [a]
 *  et l'éventuelle erreur [error]. */
internal data class AskTurn(
    val q: String,
    val a: Answer? = null,
    val error: String? = null,
)
