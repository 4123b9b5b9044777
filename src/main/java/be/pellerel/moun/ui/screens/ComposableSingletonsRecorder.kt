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
object `ComposableSingletons$RecorderKt` {

    /**
     * Each lambda captures nothing, so one shared instance serves every recomposition. The
     * RowScope receiver lets it fill a row-scoped content slot such as a button's content, while
     * plain lambdas fit slots without a scope.
     */
    internal val `lambda$863847266`: @Composable RowScope.() -> Unit = {
        Text("Fermer", color = Moun.muted)
    }

    internal val `lambda$-699119970` = @Composable {
        // The description lets screen readers announce the action, since the icon has no visible
        // label.
        Icon(Icons.Outlined.Close, contentDescription = "Retirer le rendez-vous", tint = Moun.muted)
    }

    internal val `lambda$-1491570227` = @Composable {
        // The spoken description tells screen-reader users that collapsing keeps the recording
        // running.
        Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = "Réduire, l'enregistrement continue", tint = Moun.muted)
    }

    internal val `lambda$-768698548`: @Composable RowScope.() -> Unit = {
        Text("Terminer", color = Moun.accent)
    }

    internal val `lambda$-1825429750`: @Composable RowScope.() -> Unit = {
        Text("Continuer", color = Moun.muted)
    }

    internal val `lambda$-1766190619` = @Composable {
        Text("Terminer l'enregistrement ?")
    }

    internal val `lambda$275026508` = @Composable {
        Text("Automatique (selon le contenu)")
    }

    internal val `lambda$325684931` = @Composable {
        Text("Pas de compte rendu")
    }

    internal val `lambda$-749940257`: @Composable RowScope.() -> Unit = {
        Text("Supprimer cet enregistrement", color = Moun.danger, fontSize = 14.sp)
    }

    internal val `lambda$734490494`: @Composable RowScope.() -> Unit = {
        Text("Annuler", color = Moun.muted)
    }

    internal val `lambda$1217498115` = @Composable {
        Text("Supprimer définitivement cet enregistrement ?")
    }

    internal val `lambda$743472132` = @Composable {
        Text("Il n'a pas encore été transcrit : il disparaît du téléphone et du serveur.")
    }
}
