/*
 * Lists the agenda view modes, each pairing a display label with an outlined Material icon; any
 * code that iterates the entries sees them in declaration order, Planning first and Month last.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ViewList
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CalendarViewDay
import androidx.compose.material.icons.outlined.ViewWeek
import androidx.compose.ui.graphics.vector.ImageVector

enum class AgendaMode(val label: String, val icon: ImageVector) {
    Planning("Planning", Icons.AutoMirrored.Outlined.ViewList),
    Day("Jour", Icons.Outlined.CalendarViewDay),
    ThreeDays("3 jours", Icons.Outlined.ViewWeek),
    Month("Mois", Icons.Outlined.CalendarMonth),
}
