/*
 * Shows the recording section of the settings screen. It loads the preferences once with a GET and
 * shows a loading line until they arrive, then renders switches and minute pickers. Each change
 * sends a PATCH carrying only the changed key. The server's reply replaces the displayed
 * preferences and is also passed to LocalPrefs.remember. Toggle and MinutesChoice only display the
 * value they receive and report the user's pick through a callback, so a control changes only once
 * the server answers.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import be.pellerel.moun.data.Api
import be.pellerel.moun.data.LocalPrefs
import be.pellerel.moun.data.Preferences
import be.pellerel.moun.ui.components.SectionTitle
import be.pellerel.moun.ui.components.panel
import be.pellerel.moun.ui.theme.Moun

import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

/**
 * Réglages d'enregistrement de la page Réglages. Chaque changement part en
 * PATCH et les réglages renvoyés par le serveur remplacent ceux affichés.
 */
@Composable
fun CaptureSettings() {
    val scope = rememberCoroutineScope()

    // Null means not loaded yet. A failed first load leaves it null, so the loading text stays.
    val prefs = remember { mutableStateOf<Preferences?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        // runCatching swallows a failed GET or decode without setting the error, so nothing but
        // the loading text is shown.
        runCatching {
            prefs.value = Api.json.decodeFromString<Preferences>(
                Api.raw(Api.authorized("api/m/preferences", emptyMap()).get().build()),
            ).also(LocalPrefs::remember)
        }
    }

    /** Envoie un réglage et reprend le canon : le serveur décide. */
    fun save(body: Map<String, Any?>) = scope.launch {
        // Each call launches its own coroutine, so several quick changes run concurrently and
        // whichever reply finishes last is what stays displayed.
        try {
            prefs.value = Api.json.decodeFromString<Preferences>(
                Api.sendRaw("api/m/preferences", "PATCH", body),
            ).also(LocalPrefs::remember)
            // Clearing only after a successful reply means an old message stays until a later save
            // works.
            error.value = null
        } catch (e: Exception) {
            // A failed save leaves prefs untouched, so the control snaps back to the last value
            // the server confirmed.
            error.value = e.message
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle("Enregistrement")

        Column(
            modifier = Modifier.fillMaxWidth().panel(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Reading the state here makes the panel recompose when the load or a save replaces
            // it.
            val p = prefs.value
            if (p == null) {
                Text("Chargement des réglages", color = Moun.muted, fontSize = 13.sp)
            } else {
                Toggle(
                    "Texte en direct",
                    "Pendant l'enregistrement, un texte provisoire défile sous le chrono, tranche par tranche.",
                    p.liveTranscript,
                ) { save(mapOf("liveTranscript" to it)) }

                // 0 désactive la coupure ; sinon l'écart de silence en minutes.
                MinutesChoice(
                    "Couper sur un long silence",
                    "Un silence de plus de N minutes sépare l'enregistrement en conversations distinctes.",
                    value = p.getAutoSplitMinutes(),
                    choices = listOf(0, 3, 5, 10, 15),
                ) { save(mapOf("autoSplit" to if (it == 0) false else mapOf("gapMinutes" to it))) }

                // Unlike autoSplit, which sends false for 0 and a gapMinutes map for 5, this sends
                // the number as is, so picking 0 sends 0.
                MinutesChoice(
                    "Arrêt automatique",
                    "Sans parole pendant N minutes, l'enregistrement s'arrête et part tout seul.",
                    value = p.autoStopMinutes,
                    choices = listOf(0, 10, 20, 30, 45, 60),
                ) { save(mapOf("autoStopMinutes" to it)) }

                Toggle(
                    "Actions en tâches",
                    "Les actions du compte rendu deviennent des tâches sans rien cliquer.",
                    p.autoActions,
                ) { save(mapOf("autoActions" to it)) }

                Toggle(
                    "Proposer d'enregistrer",
                    "Au début de chaque rendez-vous, une notification propose de l'enregistrer.",
                    p.recordPrompt,
                ) { save(mapOf("recordPrompt" to it)) }

                Toggle(
                    "Compte rendu par e-mail",
                    "Le premier compte rendu PDF de chaque réunion est aussi envoyé par e-mail.",
                    p.reportToEmail,
                ) { save(mapOf("reportToEmail" to it)) }

                // The error line sits inside the loaded branch, so it only shows once preferences
                // exist.
                error.value?.let { Text(it, color = Moun.danger, fontSize = 13.sp) }
            }
        }
    }
}

/**
 * A label and detail column fills the spare width with a switch at the end. The switch shows only
 * `checked`, so a flip just calls onChange and waits for the caller to pass a new value.
 */
@Composable
private fun Toggle(
    label: String,
    detail: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(label, color = Moun.ink)
            Text(detail, color = Moun.muted, fontSize = 13.sp)
        }
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedTrackColor = Moun.accent),
        )
    }
}

/**
 * A minutes picker whose button shows the current value and opens a menu of choices. A pick only
 * closes the menu and calls onChange, and the button keeps showing `value` until the caller passes
 * another.
 */
@Composable
private fun MinutesChoice(
    label: String,
    detail: String,
    value: Int,
    choices: List<Int>,
    onChange: (Int) -> Unit,
) {
    // Each picker keeps its own open state, so opening one menu does not open the others.
    val expanded = remember { mutableStateOf(false) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(label, color = Moun.ink)
            Text(detail, color = Moun.muted, fontSize = 13.sp)
        }
        // Wrapping the button and the menu together anchors the menu to the button.
        Column {
            TextButton(
                onClick = { expanded.value = true },
                modifier = Modifier.padding(start = 8.dp),
            ) {
                // Zero reads as "Jamais" here and in the menu, matching the convention that 0
                // turns the feature off.
                Text(if (value == 0) "Jamais" else "$value min", color = Moun.accent)
            }
            // For example, choices 0, 3, 5, 10, 15 with a stored 7 list 0, 3, 5, 7, 10, 15, while
            // a stored 5 is listed only once.
            DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                // Une valeur posée hors des choix proposés (préférence déjà
                // personnalisée) reste accessible.
                (choices + value).distinct().sorted().forEach { minutes ->
                    DropdownMenuItem(
                        text = { Text(if (minutes == 0) "Jamais" else "$minutes min") },
                        onClick = {
                            expanded.value = false
                            onChange(minutes)
                        },
                    )
                }
            }
        }
    }
}
