/*
 * Holds fixed composable lambdas for the recording screen: French button labels, icons and dialog
 * texts, colored from the Moun theme where a color or tint is set. Each lambda is a property of an
 * object, so it is created once and every caller receives the same instance; none of them reads
 * state or takes parameters.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import be.pellerel.moun.ui.theme.Moun

// Lambdas composables sans capture, partagées par l'écran d'enregistrement.
@Suppress("unused", "ObjectPrivatePropertyName")
object ComposableSingletonsRecorder {

    /**
     * Typed with a RowScope receiver so it fits content slots declared that way, such as Material3
     * button content; the other RowScope-typed label lambdas here follow the same pattern.
     */
    internal val closeText: @Composable RowScope.() -> Unit = {
        Text("Fermer", color = Moun.muted)
    }

    /**
     * Without a receiver, the type is inferred as a plain composable function; accessibility
     * services read the content description aloud for the icon.
     */
    internal val removeEventIcon = @Composable {
        Icon(Icons.Outlined.Close, contentDescription = "Retirer le rendez-vous", tint = Moun.muted)
    }

    internal val collapseIcon = @Composable {
        Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = "Réduire, l'enregistrement continue", tint = Moun.muted)
    }

    internal val finishText: @Composable RowScope.() -> Unit = {
        Text("Terminer", color = Moun.accent)
    }

    internal val continueText: @Composable RowScope.() -> Unit = {
        Text("Continuer", color = Moun.muted)
    }

    internal val finishTitle = @Composable {
        Text("Terminer l'enregistrement ?")
    }

    internal val autoTemplateLabel = @Composable {
        Text("Automatique (selon le contenu)")
    }

    internal val noTemplateLabel = @Composable {
        Text("Pas de compte rendu")
    }

    internal val deleteText: @Composable RowScope.() -> Unit = {
        Text("Supprimer cet enregistrement", color = Moun.danger, fontSize = 14.sp)
    }

    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text("Annuler", color = Moun.muted)
    }

    internal val deleteTitle = @Composable {
        Text("Supprimer définitivement cet enregistrement ?")
    }

    internal val deleteMessage = @Composable {
        Text("Il n'a pas encore été transcrit : il disparaît du téléphone et du serveur.")
    }
}
