package be.pellerel.moun.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.data.Api
import be.pellerel.moun.ui.theme.Moun
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

/**
 * Fields missing from the reply take these defaults.
 */
@Serializable
private data class GoalPrefs(
  val goalDailyRecap: Boolean = true,
  val goalReminder: String = "09:00",
  val goalReminderPush: Boolean = true,
)

@Composable
private fun PrefSwitch(label: String, detail: String, checked: Boolean, onChange: (Boolean) -> Unit) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    // Taking the spare width pushes the switch to the row's end.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
      Text(label, color = Moun.ink)
      Text(detail, color = Moun.muted, fontSize = 13.sp)
    }
    Switch(checked, onChange, colors = SwitchDefaults.colors(checkedTrackColor = Moun.accent))
  }
}

// Sends the changed preferences and takes over what the server returns; failures are ignored.
private fun patchReminderSettings(scope: CoroutineScope, prefs: MutableState<GoalPrefs>, time: MutableState<String>, body: Map<String, Any?>) = scope.launch {
  // A failed request or undecodable reply leaves both prefs and time unchanged, so they stay in
  // step.
  runCatching {
    val raw = Api.sendRaw("api/m/preferences", "PATCH", body)
    val loaded = Api.json.decodeFromString<GoalPrefs>(raw)
    prefs.value = loaded
    // The shown time follows the stored value rather than the picked one.
    time.value = loaded.goalReminder
  }
}

private fun saveReminderTime(scope: CoroutineScope, prefs: MutableState<GoalPrefs>, time: MutableState<String>, value: String): Job =
  patchReminderSettings(scope, prefs, time, mapOf("goalReminder" to value))

// Closes the time picker and saves the picked time as HH:MM.
private fun confirmReminderTime(picker: TimePickerState, showPicker: MutableState<Boolean>, scope: CoroutineScope, prefs: MutableState<GoalPrefs>, time: MutableState<String>) {
  // The picker closes before the request starts, so it never waits on the network.
  showPicker.value = false
  // Zero padding keeps the HH:MM shape of the default, so 9 h 5 min becomes "09:05", not "9:5".
  saveReminderTime(scope, prefs, time, "%02d:%02d".format(picker.hour, picker.minute))
}
