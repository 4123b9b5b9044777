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
  val `lambda$_1935917910`: @Composable RowScope.() -> Unit = {
    Text("Supprimer", color = Moun.danger)
  }
  val `lambda$1652452780`: @Composable RowScope.() -> Unit = {
    Text("Annuler", color = Moun.muted)
  }
  val `lambda$686658737`: @Composable () -> Unit = {
    Text("Supprimer cet objectif ?")
  }
  val `lambda$_1814123214`: @Composable () -> Unit = {
    Text("Ses étapes restent dans tes tâches, sans objectif.")
  }
  val `lambda$_2043790065`: @Composable RowScope.() -> Unit = {
    Text("OK", color = Moun.accent)
  }
  /**
   * Same label as the delete dialog's cancel button, kept as a separate value for the second
   * dialog's cancel.
   */
  val `lambda$55948365`: @Composable RowScope.() -> Unit = {
    Text("Annuler", color = Moun.muted)
  }
}
