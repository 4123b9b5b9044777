/*
 * Holds the review screen's fixed composable lambdas as fields of one object, so each is built
 * once and the same instance is reused wherever it is passed. The LazyItemScope lambdas fill list
 * items: a centred spinner while loading, an empty-state message, and two section headers. The
 * RowScope lambdas are button labels, and the others are an icon and dialog titles. None of them
 * takes parameters, so any text that depends on data has to be built elsewhere.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import be.pellerel.moun.ui.components.EmptyState
import be.pellerel.moun.ui.theme.Moun

/**
 * @suppress
 */
internal object ComposableSingletonsReview {
  internal val closeIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Fermer", tint = Moun.ink) }

  /**
   * The 60 dp top padding moves the spinner down from the top of the list, and fillMaxWidth gives
   * Center the full width to centre it across.
   */
  internal val loadingItem: @Composable (LazyItemScope.() -> Unit) = items@ { Box(modifier = Modifier .fillMaxWidth() .padding(top=60.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Moun.accent) } }

  internal val emptyItem: @Composable (LazyItemScope.() -> Unit) = items@ { EmptyState(Icons.Outlined.TaskAlt, "Rien à revoir", "Une tâche reportée trois fois, en retard d'une semaine ou sans date depuis un mois arrive ici, comme deux tâches qui disent la même chose.") }

  internal val stalledLabel: @Composable (LazyItemScope.() -> Unit) = items@ { SectionLabel("Qui traînent") }

  internal val duplicatesLabel: @Composable (LazyItemScope.() -> Unit) = items@ { SectionLabel("En double ?") }

  internal val assignText: @Composable RowScope.() -> Unit = { Text("Confier", color = Moun.accent) }

  internal val assignCancelText: @Composable RowScope.() -> Unit = { Text("Annuler", color = Moun.muted) }

  internal val assignTitle: @Composable () -> Unit = { Text("À qui la confier ?") }

  internal val splitCancelText: @Composable RowScope.() -> Unit = { Text("Annuler", color = Moun.muted) }

  internal val splitTitle: @Composable () -> Unit = { Text("Découper") }
}
