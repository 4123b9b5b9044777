package be.pellerel.moun.widget

import androidx.compose.ui.graphics.Color
import androidx.datastore.preferences.core.longPreferencesKey

// Clé d'horodatage dans les préférences du widget.
val STAMP = longPreferencesKey("stamp")

// Palette du widget.
private val night = Color(0xFF0B0F14)
private val ink = Color(0xFFFAF7F2)
private val muted = Color(0xFFA39A8F)
/**
 * Same value as GOLD in EclipseArt; change both together.
 */
private val gold = Color(0xFFD4A373)
private val danger = Color(0xFFF07A7A)
