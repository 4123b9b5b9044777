package be.pellerel.moun.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import be.pellerel.moun.ui.theme.Moun

/**
 * Shared composable contents for the goal screen dialogs: the delete
 * confirmation (title, text, confirm and dismiss buttons) and the
 * OK / cancel buttons of a second dialog.
 */
internal object ComposableSingletonsGoals {
  /**
   * The RowScope receiver places this inside a button row; the danger colour marks the destructive
   * confirm.
   */
  val deleteText: @Composable RowScope.() -> Unit = {
    Text("Supprimer", color = Moun.danger)
  }
  val cancelText: @Composable RowScope.() -> Unit = {
    Text("Annuler", color = Moun.muted)
  }
  val deleteTitle: @Composable () -> Unit = {
    Text("Supprimer cet objectif ?")
  }
  val deleteMessage: @Composable () -> Unit = {
    Text("Ses étapes restent dans tes tâches, sans objectif.")
  }
  val timeOkText: @Composable RowScope.() -> Unit = {
    Text("OK", color = Moun.accent)
  }
  /**
   * Same label as the delete dialog's cancel button, kept as a separate value for the second
   * dialog's cancel.
   */
  val timeCancelText: @Composable RowScope.() -> Unit = {
    Text("Annuler", color = Moun.muted)
  }
}
