package be.pellerel.moun.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.TrackChanges
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import be.pellerel.moun.data.Goal
import be.pellerel.moun.ui.components.EmptyState
import be.pellerel.moun.ui.components.Segmented
import be.pellerel.moun.ui.theme.Moun

/** Liste des objectifs concrets. Re-déclenchée par `reloadToken` ; un tap
 *  sur une ligne ouvre sa fiche détail. */
@Composable
fun GoalsList(reloadToken: Int) {
    val scope = rememberCoroutineScope()
    // En cours vs atteints/abandonnés.
    val showClosedState = rememberSaveable { mutableStateOf(false) }
    var showClosed by showClosedState
    val goalsState = remember { mutableStateOf<List<Goal>>(emptyList()) }
    val goals by goalsState
    // Not saveable: an open detail sheet closes on recreation.
    var selectedGoal by remember { mutableStateOf<Goal?>(null) }
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    val loadError by loadErrorState
    // Keyed on both the filter and reloadToken: a change to either cancels the running effect and
    // starts it again.
    LaunchedEffect(showClosed, reloadToken) { loadGoals(showClosedState, goalsState, loadErrorState) }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 80.dp),
    ) {
        item {
            Segmented(
                options = listOf("open" to "En cours", "closed" to "Atteints ou abandonnés"),
                value = if (showClosed) "closed" else "open",
                onValueChange = { showClosed = it == "closed" },
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
        // The error sits above the list rather than replacing it, so the empty state can show
        // beneath it.
        loadError?.let { item { Text(it, color = Moun.danger) } }
        if (goals.isEmpty()) {
            item {
                EmptyState(
                    Icons.Outlined.TrackChanges,
                    if (showClosed) "Aucun objectif clos" else "Aucun objectif en cours",
                    if (showClosed) "" else "Un objectif est un résultat que tu vises (« 10 000 euros de CA d'ici décembre »), les tâches sont les étapes pour y arriver. Dis-le dans une note ou touche « + » : il te sera rappelé chaque matin.",
                )
            }
        }
        // Ids must be unique within the list, since LazyColumn throws on a duplicate key.
        items(goals, key = { it.id }) { g ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { selectedGoal = g }
                    .padding(horizontal = 16.dp, vertical = 14.dp)
                    .alpha(if (g.isAchieved) 0.6f else 1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight takes the remaining width so the chevron stays at the row's end.
                Column(Modifier.weight(1f)) {
                    Text(
                        g.title,
                        color = Moun.text,
                        style = Moun.t.body8700,
                        textDecoration = if (g.isAchieved) TextDecoration.LineThrough else TextDecoration.None,
                    )
                    // Blank quantifiers and null categories are dropped, e.g. "10 000 €" and "Pro"
                    // give "10 000 € · Pro"; with neither, no caption is shown.
                    val sub = listOfNotNull(g.quantifier?.takeIf { it.isNotBlank() }, g.category)
                        .joinToString(" · ")
                    if (sub.isNotEmpty()) Text(sub, color = Moun.muted, style = Moun.t.caption500)
                    g.monthsAchieved?.let { m ->
                        val stars = "★".repeat(m)
                        Text(
                            stars,
                            color = Moun.text,
                            style = Moun.t.label8700,
                            modifier = Modifier.alpha(0.85f).padding(top = 2.dp).semantics {
                                // Screen readers get this sentence instead of reading each star.
                                contentDescription = "$m mois avec cet objectif en phase avancée"
                            },
                        )
                    }
                    if (!g.targetDate.isNullOrBlank()) {
                        Text("Échéance ${g.targetDate}", color = Moun.muted, style = Moun.t.caption500)
                    }
                }
                // Decorative only; the whole row carries the click.
                Icon(Icons.Outlined.ChevronRight, contentDescription = null, tint = Moun.muted, modifier = Modifier.size(18.dp))
            }
            HorizontalDivider(Modifier.fillMaxWidth(), color = Moun.hairline)
        }
    }

    // Fiche détail d'un objectif.
    selectedGoal?.let { g ->
        GoalDetailSheet(
            id = g.id,
            onDismiss = { selectedGoal = null },
            onSave = { onGoalSheetSave(scope, showClosedState, goalsState, loadErrorState) },
        )
    }

}
