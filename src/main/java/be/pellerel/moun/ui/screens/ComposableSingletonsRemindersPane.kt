/*
 * Holds fixed French-language pieces of a reminders pane as composable lambdas, each created once
 * as a val on the object. Two take a LazyItemScope receiver and so serve as lazy list item
 * content. Two take a RowScope receiver and so can only be invoked inside a Row-scoped slot. The
 * last has no receiver and fits any composable slot.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import be.pellerel.moun.ui.components.EmptyState
import be.pellerel.moun.ui.theme.Moun

object ComposableSingletonsRemindersPane {
    /**
     * EmptyState receives an icon, a title and a longer hint that gives an example spoken
     * reminder.
     */
    val emptyItem: @Composable LazyItemScope.() -> Unit = { EmptyState(Icons.Outlined.NotificationsNone,
        "Aucun rappel programmé", "Touche « Nouveau rappel », ou dis-le dans une note : « rappelle-moi tous les jours à 7 h de prendre mes vitamines ».") }

    val eventsLabelItem: @Composable LazyItemScope.() -> Unit = { Text("Rendez-vous (la veille et peu avant)", fontSize = 13.sp, fontWeight =
        FontWeight.Medium, color = Moun.muted, modifier = Modifier.padding(top = 16.dp, bottom = 4.dp)) }

    /**
     * The danger colour marks this as the destructive choice, set against the accent colour below.
     */
    val stopSeriesText: @Composable RowScope.() -> Unit = { Text("Arrêter la série", color = Moun.danger) }

    val skipNextText: @Composable RowScope.() -> Unit = { Text("Sauter la prochaine fois", color = Moun.accent) }

    /**
     * With no receiver, this label is not tied to a Row or a lazy list.
     */
    val repeatsLabel: @Composable () -> Unit = { Text("Ce rappel se répète") }
}
