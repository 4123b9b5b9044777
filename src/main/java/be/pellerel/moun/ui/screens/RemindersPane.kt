/*
 * Shows the user's reminders and lets them remove one or create one. RemindersPane loads the list
 * from the server whenever reloadToken changes and passes it to Reminders.apply. It splits the
 * list into custom reminders, which can be tapped to remove, and other alarms, which are only
 * listed. Removing sends a DELETE and then reloads, whatever the outcome. ReminderEditorSheet
 * collects text, first time, repeat rule, weekdays and an optional end date, POSTs them, and on
 * success calls saved so the pane reloads before the sheet closes.
 */
package be.pellerel.moun.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.ApiError
import be.pellerel.moun.data.Ok
import be.pellerel.moun.reminders.Reminder
import be.pellerel.moun.reminders.ReminderList
import be.pellerel.moun.reminders.Reminders
import be.pellerel.moun.ui.components.Field
import be.pellerel.moun.ui.components.FieldBox
import be.pellerel.moun.ui.components.SoftButton
import be.pellerel.moun.ui.theme.Moun
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Lists the custom reminders and the other scheduled alarms fetched from the
// server, and hands the list to Reminders after every fetch.
@Composable
fun RemindersPane(reloadToken: Int) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Whole server list; both sections below are filtered from it again on each recomposition.
    var items by remember { mutableStateOf<List<Reminder>>(emptyList()) }
    var showEditor by remember { mutableStateOf(false) }
    // Repeating reminder waiting for a choice in the removal dialog; null keeps the dialog hidden.
    var selected by remember { mutableStateOf<Reminder?>(null) }
    // Last load failure message, shown at the top of the list; a successful reload clears it.
    var error by remember { mutableStateOf<String?>(null) }

    // Fetches and decodes the list, then hands it to Reminders.apply before clearing the error, so
    // the local schedule matches what is shown. Any exception, from the network or from decoding,
    // keeps the previous items and only sets error.
    suspend fun reload() {
        try {
            val raw = Api.raw(Api.authorized("api/m/reminders", emptyMap()).get().build())
            val env = Api.json.decodeFromString<ReminderList>(raw)
            items = env.reminders
            Reminders.apply(context, items)
            error = null
        } catch (e: Exception) {
            error = e.message
        }
    }
    // Keyed on reloadToken, so the first composition loads and any later change of the token from
    // the caller loads again.
    LaunchedEffect(reloadToken) { reload() }

    // series = false removes only this occurrence.
    fun cancel(r: Reminder, series: Boolean): Job = scope.launch {
        // A failed DELETE or an unexpected reply is swallowed here; the dialog still closes and
        // the list reloads, so the reminder simply stays in the list.
        runCatching {
            // For an id of 42 this gives "api/m/reminders/42" for the whole series and
            // "api/m/reminders/42?series=0" for one occurrence.
            val path = "api/m/reminders/${r.id}" + (if (series) "" else "?series=0")
            Api.json.decodeFromString<Ok>(Api.sendRaw(path, "DELETE", emptyMap()))
        }
        // Cleared before the reload, so the dialog closes without waiting for the second round
        // trip.
        selected = null
        reload()
    }

    // Only kind "custom" can be removed from this screen; every other kind falls into the
    // read-only alarms section.
    val active = items.filter { it.kind == "custom" }
    val alarms = items.filter { it.kind != "custom" }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 80.dp)
    ) {
        item {
            SoftButton(
                "Nouveau rappel", { showEditor = true },
                modifier = Modifier.padding(bottom = 8.dp),
                leading = Icons.Outlined.NotificationsNone
            )
        }
        // Shown above the list, while the items from the last successful load stay visible below
        // it.
        error?.let { item { Text(it, color = Moun.danger) } }

        // The hint only looks at custom reminders, so alarms can still appear under it.
        if (active.isEmpty()) {
            item {
                Text(
                    "Aucun rappel. Un rappel arrive quand tu appuies sur la cloche d'un résultat.",
                    color = Moun.muted,
                    modifier = Modifier.padding(top = 24.dp)
                )
            }
        }
        // A reminder without repeatLabel is removed at once, with no confirmation. A repeating one
        // opens the dialog to choose between one occurrence and the series.
        items(active, key = { it.id }) { r ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { if (r.repeatLabel == null) cancel(r, true) else selected = r }
                    .padding(horizontal = 6.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Outlined.NotificationsNone, null, tint = Moun.accent, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(r.body, color = Moun.ink)
                    // The subtitle joins repeat label, occurrence and at with its last three
                    // characters dropped. A null repeatLabel is skipped, so a one-off shows two
                    // parts.
                    listOfNotNull(r.repeatLabel, r.occurrence, r.at.dropLast(3)).let { parts ->
                        Text(parts.joinToString(" · "), color = Moun.muted, fontSize = 12.5.sp)
                    }
                }
            }
        }

        // Other scheduled alarms: listed for information only, at most 20.
        if (alarms.isNotEmpty()) {
            item {
                Text(
                    "PROGRAMMÉS",
                    color = Moun.muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.5.sp,
                    modifier = Modifier.padding(top = 18.dp, bottom = 6.dp)
                )
            }
            // Only the first 20 alarms get a row; the rest are not shown.
            val capped = alarms.take(20)
            // The "e" prefix keeps these keys apart from the custom rows' keys, since LazyColumn
            // needs keys that are unique across the whole list.
            items(capped, key = { "e" + it.id }) { r ->
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Outlined.AccessTime, null, tint = Moun.muted, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(12.dp))
                    Text(r.body, color = Moun.ink, modifier = Modifier.weight(1f))
                    Text(r.occurrence, color = Moun.muted, fontSize = 12.5.sp)
                }
            }
        }
    }

    // saved launches the reload in this pane's scope, so it keeps running after the sheet leaves
    // composition.
    if (showEditor) {
        ReminderEditorSheet(
            onClose = { showEditor = false },
            saved = { scope.launch { reload() } }
        )
    }

    // The confirm button removes the whole series and the dismiss button removes only this
    // occurrence. Dismissing the dialog removes nothing.
    selected?.let { r ->
        AlertDialog(
            onDismissRequest = { selected = null },
            title = { Text("Retirer ce rappel ?") },
            text = { Text(r.repeatLabel ?: "") },
            confirmButton = {
                TextButton(onClick = { cancel(r, true) }) { Text("Toute la série") }
            },
            dismissButton = {
                TextButton(onClick = { cancel(r, false) }) { Text("Retirer") }
            }
        )
    }
}

@Composable
fun ReminderEditorSheet(onClose: () -> Unit, saved: () -> Unit) {
    // The sheet's own scope, used only for the POST.
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    // Defaults to tomorrow at 09:00.
    var at by remember { mutableStateOf(LocalDate.now().plusDays(1).atTime(9, 0)) }
    // An empty string means a one-off; the other values are the repeat keys listed in choices.
    var repeat by remember { mutableStateOf("") }
    var repeatMenu by remember { mutableStateOf(false) }
    // Values 1 to 7 map to dayLetters by index i - 1, so 1 shows "Lun" and 7 shows "Dim".
    var weekdays by remember { mutableStateOf(setOf<Int>()) }  // 1 = Mon
    var hasEnd by remember { mutableStateOf(false) }
    // Kept at start of day, since only its date part is sent.
    var repeatUntil by remember { mutableStateOf(LocalDate.now().plusMonths(1).atStartOfDay()) }
    var error by remember { mutableStateOf<String?>(null) }

    val choices = listOf(
        "" to "Une fois",
        "daily" to "Tous les jours",
        "weekdays" to "En semaine",
        "weekly" to "Chaque semaine",
        "monthly" to "Chaque mois",
        "yearly" to "Chaque année"
    )
    val dayLetters = listOf("Lun", "Mar", "Mer", "Jeu", "Ven", "Sam", "Dim")

    Sheet(onClose = onClose) {
        Text("Nouveau rappel", color = Moun.ink, fontSize = 18.sp, fontWeight = FontWeight.Medium)
        Field(text, { text = it }, "Me rappeler de…", Modifier.fillMaxWidth(), singleLine = false, minLines = 3)

        DateTimeRow("Première fois", at, withTime = true) { at = it }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Répéter", modifier = Modifier.weight(1f), color = Moun.ink)
            Box {
                FieldBox(onClick = { repeatMenu = true }) {
                    // repeat is only ever set from choices, so this lookup always finds a match
                    // and first cannot throw.
                    Text(choices.first { it.first == repeat }.second, color = Moun.ink, fontSize = 14.sp)
                }
                DropdownMenu(expanded = repeatMenu, onDismissRequest = { repeatMenu = false }) {
                    choices.forEach { (value, label) ->
                        DropdownMenuItem(text = { Text(label) }, onClick = { repeat = value; repeatMenu = false })
                    }
                }
            }
        }

        // Weekday chips appear only for weekly, but the chosen set is sent with every repeat
        // value.
        if (repeat == "weekly") {
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                for (i in 1..7) {
                    val chosen = i in weekdays
                    // A tap removes i if it was chosen and adds it otherwise; chosen is read at
                    // composition, so each tap flips what the chip shows.
                    Box(
                        modifier = Modifier
                            .height(34.dp)
                            .clip(CircleShape)
                            .background(if (chosen) Moun.accent.copy(alpha = 0.16f) else Color.Transparent)
                            .border(
                                1.dp,
                                if (chosen) Moun.accent.copy(alpha = 0.4f) else Moun.line,
                                CircleShape
                            )
                            .clickable { weekdays = if (chosen) weekdays - i else weekdays + i }
                            .padding(horizontal = 9.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(dayLetters[i - 1], color = if (chosen) Moun.ink else Moun.muted, fontSize = 12.5.sp)
                    }
                }
            }
        }

        // Optional last day for a repeating reminder.
        if (repeat.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Jusqu'à une date", modifier = Modifier.weight(1f), color = Moun.ink)
                Switch(
                    checked = hasEnd, onCheckedChange = { hasEnd = it },
                    colors = SwitchDefaults.colors(checkedTrackColor = Moun.accent)
                )
            }
            if (hasEnd) {
                DateTimeRow("Dernier jour", repeatUntil, withTime = false) {
                    // Drops the time part of the picked value, keeping repeatUntil at midnight.
                    repeatUntil = it.toLocalDate().atStartOfDay()
                }
            }
        }

        error?.let { Text(it, color = Moun.danger) }

        // The button stays disabled while text is blank, so a reminder with blank text is never
        // posted.
        SoftButton("Programmer le rappel", {
            scope.launch {
                // The reply body is ignored, and any exception thrown by the call lands in
                // onFailure. An ApiError shows its own message and any other failure shows a
                // generic line. On success saved runs before onClose, so the pane's reload is
                // already launched when the sheet goes away.
                runCatching {
                    // weekdays are sent sorted, so {5, 1, 3} becomes "1,3,5". repeatUntil is sent
                    // as an ISO date only while hasEnd is on and as an empty string otherwise. at
                    // uses LocalDateTime.toString.
                    Api.sendRaw(
                        "api/m/reminders", "POST",
                        mapOf(
                            "text" to text,
                            "at" to at.toString(),
                            "repeat" to repeat,
                            "weekdays" to weekdays.sorted().joinToString(","),
                            "repeatUntil" to if (hasEnd) repeatUntil.toLocalDate().toString() else ""
                        )
                    )
                }.fold(
                    onSuccess = { _ ->
                        saved()
                        onClose()
                    },
                    onFailure = { e -> error = if (e is ApiError) e.message else "Programmation impossible." }
                )
            }
        }, enabled = text.isNotBlank())
    }
}
