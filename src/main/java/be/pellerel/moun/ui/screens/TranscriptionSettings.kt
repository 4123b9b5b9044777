package be.pellerel.moun.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import be.pellerel.moun.ui.theme.Moun

/**
 * Danger colour marks forgetting as destructive, while cancel stays muted.
 */
private val forgetText: @Composable RowScope.() -> Unit =
    { Text("Oublier", color = Moun.danger) }

/**
 * Same text and colour as forgetText, held as a separate value.
 */
private val forgetConfirmText: @Composable RowScope.() -> Unit =
    { Text("Oublier", color = Moun.danger) }

private val cancelTranscriptionText: @Composable RowScope.() -> Unit =
    { Text("Annuler", color = Moun.muted) }

private val voiceDeletedNote: @Composable () -> Unit =
    { Text("L'échantillon de voix est supprimé. Les enregistrements déjà nommés gardent leurs noms.") }
