/*
 * Keeps two fixed button labels as reusable RowScope lambdas: an accent-coloured download action
 * and a muted action for later.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import be.pellerel.moun.ui.theme.Moun

/**
 * @suppress
 */
internal object ComposableSingletonsRoot {
  internal val downloadText: @Composable RowScope.() -> Unit = { Text("Télécharger", color = Moun.accent) }

  internal val laterText: @Composable RowScope.() -> Unit = { Text("Plus tard", color = Moun.muted) }
}
