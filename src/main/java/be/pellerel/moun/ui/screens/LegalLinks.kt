package be.pellerel.moun.ui.screens

import be.pellerel.moun.data.Session

/** Les textes légaux montrés avec l'accord IA : leur acceptation est gardée sur l'appareil, avec sa date. */
internal object LegalLinks {
    fun acceptAll() {
        Session.prefsStore.edit().putLong("legalAcceptedAt", System.currentTimeMillis()).apply()
    }
}
