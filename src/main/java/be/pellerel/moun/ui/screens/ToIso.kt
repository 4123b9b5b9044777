package be.pellerel.moun.ui.screens

import be.pellerel.moun.data.zone
import java.time.LocalDateTime

/** Date et heure locales (fuseau de l'appareil) → instant ISO-8601, comme le serveur les lit. */
fun LocalDateTime.toIso(): String = atZone(zone).toInstant().toString()
