package be.pellerel.moun.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.data.Goal
import be.pellerel.moun.ui.components.Field
import be.pellerel.moun.ui.components.PrimaryButton
import be.pellerel.moun.ui.theme.Moun
import java.time.LocalDateTime
import kotlinx.coroutines.launch

/**
 * The caller owns every state here, so the entered values live outside this composable; a null
 * goal means a new one.
 */
@Composable
private fun GoalEditorSheetContent(
    goal: Goal?,
    scope: kotlinx.coroutines.CoroutineScope,
    onSaved: () -> Unit,
    onClose: () -> Unit,
    resultState: MutableState<String>,
    valueState: MutableState<String>,
    reachedState: MutableState<String>,
    unitState: MutableState<String>,
    hasDeadlineState: MutableState<Boolean>,
    deadlineState: MutableState<LocalDateTime>,
    errorState: MutableState<String?>,
) {
    val error by errorState

    Text(
        if (goal == null) "Nouvel objectif" else "Modifier l'objectif",
        color = Moun.ink,
        fontSize = 18.sp,
        fontWeight = FontWeight.Medium,
    )
    Field(
        resultState.value,
        { resultState.value = it },
        "Le résultat visé, ex. 10 000 euros de CA",
        modifier = Modifier.fillMaxWidth(),
        singleLine = false,
        minLines = 3,
    )
    Text(
        "Un objectif est un résultat, pas une action. Ses étapes sont des tâches, " +
            "rappelées chaque matin avec lui.",
        color = Moun.muted,
        fontSize = 12.5.sp,
    )

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The decimal keyboard is only a hint, so the text can still hold anything.
        Field(
            valueState.value,
            { valueState.value = it },
            "Valeur visée",
            modifier = Modifier.weight(1f),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        Field(
            reachedState.value,
            { reachedState.value = it },
            "Déjà atteint",
            modifier = Modifier.weight(1f),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
    }
    Field(
        unitState.value,
        { unitState.value = it },
        "Unité, ex. euros de CA",
        modifier = Modifier.fillMaxWidth(),
    )

    // Une date butoir facultative.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Échéance", modifier = Modifier.weight(1f), color = Moun.ink)
        Switch(
            checked = hasDeadlineState.value,
            onCheckedChange = { hasDeadlineState.value = it },
            colors = SwitchDefaults.colors(checkedTrackColor = Moun.accent),
        )
    }
    // Turning the switch off only hides the row; deadlineState keeps its date, so turning it back
    // on shows the earlier choice.
    if (hasDeadlineState.value) {
        // Seul le jour compte : l'heure choisie est ramenée à minuit.
        DateTimeRow(
            "Pour le",
            deadlineState.value,
            false,
            { deadlineState.value = it.toLocalDate().atStartOfDay() },
        )
    }

    error?.let { Text(it, color = Moun.danger) }

    // Only the result text is required; value, reached and unit may stay blank.
    PrimaryButton(
        "Enregistrer",
        modifier = Modifier.fillMaxWidth(),
        enabled = resultState.value.isNotBlank(),
        onClick = {
            scope.launch {
                // The raw field strings and states are passed on rather than parsed values; any
                // parsing and its error, shown through errorState, happen in saveGoal, off the
                // click handler in the caller's scope.
                saveGoal(goal, onSaved, onClose, resultState, valueState, reachedState,
                    unitState, hasDeadlineState, deadlineState, errorState)
            }
        },
    )
}
