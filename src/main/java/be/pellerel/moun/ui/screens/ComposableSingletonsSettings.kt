/*
 * Holds fixed Compose content as single lambdas for the settings screen: shortcut help paragraphs,
 * a wrapper around DesktopBadges, and the labels, titles and message for its buttons and its
 * sign-out and account-deletion confirmations. Each lambda is created once and stored in the
 * object, so callers pass the same instance rather than a new lambda on each composition. Lambdas
 * with a RowScope receiver fit Row-based slots such as button content, while the plain ones fit
 * slots like dialog titles and messages.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import be.pellerel.moun.ui.theme.Moun

internal object ComposableSingletonsSettings {
  /**
   * Emits five Text calls with no layout of its own, so the slot that receives it decides how they
   * are stacked and spaced.
   */
  @JvmField val shortcutsHelp: @Composable () -> Unit = {
    Text("Widget : appui long sur l'écran d'accueil > Widgets > Giny. Réunion, note vocale ou note écrite d'un geste, sans ouvrir l'app.", color = Moun.ink, fontSize = 14.sp)
      Text("Réglages rapides : tire le volet du haut, touche le crayon et ajoute la tuile Giny. Une touche enregistre, une autre arrête et envoie.", color = Moun.ink, fontSize = 14.sp)
      Text("Appui long sur l'icône Giny : Réunion, Note vocale, Note écrite.", color = Moun.ink, fontSize = 14.sp)
      Text("Pendant un enregistrement, la notification permet de mettre en pause ou d'arrêter et envoyer, même écran verrouillé.", color = Moun.ink, fontSize = 14.sp)
      Text("Depuis une autre app (enregistreur d'appels, dictaphone, WhatsApp) : Partager > Giny.", color = Moun.ink, fontSize = 14.sp)
  }

  @JvmField val desktopBadges: @Composable () -> Unit = {
    DesktopBadges()
  }

  /**
   * Positive actions use Moun.accent, destructive ones Moun.danger and cancel actions Moun.muted,
   * a colour split kept across the labels below.
   */
  @JvmField val openWebText: @Composable RowScope.() -> Unit = {
    Text("Ouvrir Giny sur le web", color = Moun.accent)
  }

  @JvmField val retryText: @Composable RowScope.() -> Unit = {
    Text("Réessayer", color = Moun.accent)
  }

  @JvmField val signOutText: @Composable RowScope.() -> Unit = {
    Text("Se déconnecter", color = Moun.danger)
  }

  @JvmField val deleteAccountText: @Composable RowScope.() -> Unit = {
    Text("Supprimer mon compte", color = Moun.danger)
  }

  @JvmField val deleteCancelText: @Composable RowScope.() -> Unit = {
    Text("Annuler", color = Moun.muted)
  }

  /**
   * No colour is set, so the title takes whatever colour its dialog or the theme supplies.
   */
  @JvmField val deleteAccountTitle: @Composable () -> Unit = {
    Text("Supprimer ton compte Giny ?")
  }

  @JvmField val confirmSignOutText: @Composable RowScope.() -> Unit = {
    Text("Se déconnecter", color = Moun.danger)
  }

  @JvmField val signOutCancelText: @Composable RowScope.() -> Unit = {
    Text("Annuler", color = Moun.muted)
  }

  @JvmField val signOutTitle: @Composable () -> Unit = {
    Text("Se déconnecter de Giny ?")
  }

  @JvmField val signOutMessage: @Composable () -> Unit = {
    Text("Les enregistrements pas encore envoyés restent sur le téléphone.")
  }

  @JvmField val exactRemindersText: @Composable RowScope.() -> Unit = {
    Text("Autoriser les rappels à l'heure", color = Moun.accent)
  }
}
