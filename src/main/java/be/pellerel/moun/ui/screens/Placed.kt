package be.pellerel.moun.ui.screens

import be.pellerel.moun.data.AgendaEvent

/**
 * Un événement avec son placement calculé : sa colonne parmi [columns].
 */
internal data class Placed(val event: AgendaEvent, val column: Int, val columns: Int)
