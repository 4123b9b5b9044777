package be.pellerel.moun.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.Auth
import be.pellerel.moun.data.Api
import be.pellerel.moun.ui.components.SectionTitle
import be.pellerel.moun.ui.components.panel
import be.pellerel.moun.ui.theme.Moun

/**
 * Reminder settings for the goals screen: notification preferences loaded
 * from the server, plus the daily goals reminder and its time picker.
 * The WhatsApp options are hidden for team members.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GoalReminderSettings() {
    val scope = rememberCoroutineScope()
    val me by Auth.me.collectAsState()
    val isTeamMember = me?.teamMember == true
    // Kept as a MutableState object rather than only a delegate, so patchPrefs and saveReminder
    // can write the same state the UI reads.
    val goalReminderState = remember { mutableStateOf<String?>(null) }
    var goalReminder by goalReminderState
    // Null until the preferences request succeeds. While null, the whole Rappels panel body stays
    // empty.
    val prefsState = remember { mutableStateOf<GoalPrefs?>(null) }
    var prefs by prefsState
    var loaded by remember { mutableStateOf(false) }
    // The dialog only opens while goalReminder is non-null, and it has no picker without a time to
    // start from.
    val timeDialogState = remember { mutableStateOf(false) }
    var timeDialogOpen by timeDialogState
    // Runs once when this composable enters composition. runCatching swallows any network or
    // decode failure, so prefs stays null and loaded stays false, and nothing is retried.
    LaunchedEffect(Unit) {
        runCatching {
            val s = Api.raw(
                Api.authorized("api/m/preferences", emptyMap())
                    .get().build()
            )
            val p = Api.json.decodeFromString(GoalPrefs.serializer(), s)
            prefs = p
            // A null goalReminder means the daily reminder is off. A string means it is on at that
            // time.
            goalReminder = p.goalReminder
            // Set last, so the Objectifs switch only appears once the server value has been
            // applied.
            loaded = true
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    SectionTitle("Rappels")
    Column(Modifier.fillMaxWidth().panel(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        prefs?.let { p ->
            if(!isTeamMember) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Aussi sur WhatsApp",
                        Modifier.weight(1f),
                        color = if(p.whatsappReady) Moun.ink else Moun.muted
                    )
                    // Shown off whenever WhatsApp is not linked, even if reminderWhatsapp is
                    // stored as true.
                    Switch(
                        checked = p.reminderWhatsapp && p.whatsappReady,
                        onCheckedChange = { v ->
                            patchPrefs(scope, prefsState, goalReminderState, mapOf("reminderWhatsapp" to v))
                        },
                        enabled = p.whatsappReady,
                        colors = SwitchDefaults.colors(checkedTrackColor = Moun.accent)
                    )
                }
            }
            // The sentence ending depends on state. Team members get ".". Unlinked users get a
            // prompt to link WhatsApp. Linked users with the option on get a mention of the
            // Assistant group.
            Text(
                "Dis-le dans une note : « rappelle-moi demain à 9 h d'appeler Julien ». " +
                        "Ton appareil sonne à l'heure dite" +
                        if(isTeamMember) "."
                        else if(!p.whatsappReady) ". Relie WhatsApp depuis le dashboard pour le " +
                                "recevoir aussi là."
                        else if(p.reminderWhatsapp) ", et le rappel arrive aussi dans ton groupe " +
                                "Assistant." else ".",
                color = Moun.muted,
                fontSize = 13.sp
            )
            PrefSwitch(
                title = "Préparer les rendez-vous",
                subtitle = "Avec le rappel d'un rendez-vous avec quelqu'un que ta mémoire " +
                        "connaît : qui c'est, la dernière fois, les promesses, les chiffres, " +
                        "quoi demander.",
                checked = p.meetingPrep
            ) { v -> patchPrefs(scope, prefsState, goalReminderState, mapOf("meetingPrep" to v)) }
            // The weekly sweep switch is hidden for team members, like the WhatsApp switch.
            if(!isTeamMember) {
                PrefSwitch(
                    title = "Grand ménage du vendredi",
                    subtitle = "Le vendredi à 17 h : les tâches en retard à clore ou décaler, " +
                            "et les contacts en double à fusionner.",
                    checked = p.weeklySweep
                ) { v -> patchPrefs(scope, prefsState, goalReminderState, mapOf("weeklySweep" to v)) }
            }
        }
    } }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    SectionTitle("Objectifs")
    Column(Modifier.fillMaxWidth().panel(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Hidden until loaded so it never shows off before the real value arrives.
        if(loaded) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Rappel quotidien", Modifier.weight(1f), color = Moun.ink)
            // Switching on starts at "09:00", and switching off saves null.
            Switch(
                checked = goalReminder != null,
                onCheckedChange = { on ->
                    saveReminder(scope, prefsState, goalReminderState, if(on)"09:00" else null)
                },
                colors = SwitchDefaults.colors(checkedTrackColor = Moun.accent)
            )
        }
        goalReminder?.let { t ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { timeDialogOpen = true },
                verticalAlignment = Alignment.Top) {
                Text("Heure", Modifier.weight(1f), color = Moun.ink)
                Text(t, color = Moun.accent)
            }
        } }
        Text(
            "Chaque jour dans ton groupe Assistant : où en est chaque objectif, " +
                    "ses prochaines étapes, et la question des étapes quand rien n'est prévu.",
            color = Moun.muted,
            fontSize = 13.sp
        )
    } }

    // ---- Daily reminder time picker ----
    if(timeDialogOpen) goalReminder?.let { t ->
        val parts = t.split(":").map { it.toIntOrNull()?:0 }
        // "07:30" opens at 7 and 30. A part that is not a number becomes 0. A missing part falls
        // back to 9 for the hour or 0 for the minute.
        val pickerState = rememberTimePickerState(
            initialHour = parts.getOrNull(0)?:9,
            initialMinute = parts.getOrNull(1)?:0,
            is24Hour = true
        )
        // Confirm saves zero-padded 24-hour text: hour 7 and minute 5 give "07:05". The dialog
        // closes before the save starts.
        AlertDialog(
            onDismissRequest = { timeDialogOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    val newTime = "%02d:%02d".format(pickerState.hour, pickerState.minute)
                    timeDialogOpen = false
                    saveReminder(scope, prefsState, goalReminderState, newTime)
                }) { }
            },
            dismissButton = { TextButton(onClick = { timeDialogOpen = false }) { } },
            text = { TimePicker(state = pickerState) }
        )
    }
}
