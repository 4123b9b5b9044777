package be.pellerel.moun.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import be.pellerel.moun.ui.theme.Moun

/**
 * RowScope receiver fits a Material3 button's content slot; the two Retirer labels differ only in
 * colour.
 */
private val removeDangerText: @Composable RowScope.() -> Unit =
    { Text("Retirer", color = Moun.danger) }

private val removeMutedText: @Composable RowScope.() -> Unit =
    { Text("Retirer", color = Moun.muted) }

/**
 * Danger colour marks team removal as destructive, while cancel stays muted.
 */
private val removeFromTeamText: @Composable RowScope.() -> Unit =
    { Text("Retirer de l'équipe", color = Moun.danger) }

private val cancelText: @Composable RowScope.() -> Unit =
    { Text("Annuler", color = Moun.muted) }

/**
 * No receiver, so it suits a slot outside a Row.
 */
private val removalExplanation: @Composable () -> Unit = {
    Text(
        "Son compte et tout ce qu'il contient " +
            "restent à lui. Seules tes clés d'IA " +
            "cessent de fonctionner pour lui.",
    )
}
