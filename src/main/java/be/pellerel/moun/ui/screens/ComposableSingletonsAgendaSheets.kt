/*
 * Holds fixed composable lambdas for the agenda sheets, each built once and stored in a val so
 * every caller passes the same instance instead of creating a new lambda on each recomposition.
 * The RowScope receivers match button content slots, LazyItemScope fits content placed inside a
 * lazy list item, and the receiver-less lambdas suit plain label slots. Colors come from the Moun
 * theme: accent for confirming actions, danger for cancelling an event, and muted for dismissing.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.ui.theme.Moun

internal object ComposableSingletonsAgendaSheets {
  internal val editText: @Composable RowScope.() -> Unit = {
      Text("Modifier", color = Moun.accent)
    }

  internal val cancelEventText: @Composable RowScope.() -> Unit = {
      Text("Annuler l'\u00e9v\u00e9nement", color = Moun.danger)
    }

  /**
   * Shows the same text and color as cancelEventText, but the two are separate values, so editing
   * one leaves the other unchanged.
   */
  internal val confirmCancelEventText: @Composable RowScope.() -> Unit = {
      Text("Annuler l'\u00e9v\u00e9nement", color = Moun.danger)
    }

  internal val keepText: @Composable RowScope.() -> Unit = {
      Text("Garder", color = Moun.muted)
    }

  internal val dateOkText: @Composable RowScope.() -> Unit = {
      Text("OK", color = Moun.accent)
    }

  internal val dateCancelText: @Composable RowScope.() -> Unit = {
      Text("Annuler", color = Moun.muted)
    }

  internal val timeOkText: @Composable RowScope.() -> Unit = {
      Text("OK", color = Moun.accent)
    }

  internal val timeCancelText: @Composable RowScope.() -> Unit = {
      Text("Annuler", color = Moun.muted)
    }

  internal val automaticLabel: @Composable () -> Unit = {
      Text("Automatique")
    }

  internal val unknownLabel: @Composable () -> Unit = {
      Text("Je ne sais pas")
    }

  internal val noneLabel: @Composable () -> Unit = {
      Text("Aucun")
    }

  /**
   * Muted 12.5 sp text with 6 dp of bottom padding, to be called within a lazy list item.
   */
  internal val ideasHint: @Composable LazyItemScope.() -> Unit = {
      Text(
        "Ce que tu as dit sans t'engager. Elles restent hors de tes choses \u00e0 faire jusqu'\u00e0 ce que tu en fasses une t\u00e2che.",
        modifier = Modifier.padding(bottom = 6.dp),
        color = Moun.muted,
        fontSize = 12.5.sp
      )
    }

  internal val chaseLaterLabel: @Composable () -> Unit = {
      Text("Relancer plus tard")
    }

  internal val makeTaskLabel: @Composable () -> Unit = {
      Text("En faire une t\u00e2che")
    }

  internal val ideaLabel: @Composable () -> Unit = {
      Text("Juste une id\u00e9e")
    }

  internal val noAreaLabel: @Composable () -> Unit = {
      Text("Sans domaine")
    }

  /**
   * Calls AreasSettings with no arguments so it fits any slot that takes a plain composable.
   */
  internal val areasSettingsContent: @Composable () -> Unit = {
      AreasSettings()
    }
}
