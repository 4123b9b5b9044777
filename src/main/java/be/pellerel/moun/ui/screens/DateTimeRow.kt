/*
 * A labelled date-and-time field row: the date box opens a Material DatePickerDialog, and the time
 * box opens a TimePicker inside an AlertDialog, each raised by its own remembered flag. The row
 * holds no value of its own. It reads value and reports a whole new LocalDateTime through
 * onChange, rebuilt from the picked part and the untouched other part. Dismissing either dialog,
 * or confirming the date picker with nothing selected, leaves onChange uncalled.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

import be.pellerel.moun.data.Format
import be.pellerel.moun.ui.components.FieldBox
import be.pellerel.moun.ui.theme.Moun

/**
 * Label, then the day (and the time when [withTime]) of [value]; a tap opens the Material date or
 * time picker and a confirmed choice reaches [onChange], the other part of [value] kept.
 */
@Composable
fun DateTimeRow(label: String, value: LocalDateTime, withTime: Boolean, onChange: (LocalDateTime) -> Unit) {
    // Each flag raises its dialog; both dialogs lower their flag on confirm and on dismiss.
    var pickDate by remember { mutableStateOf(false) }
    var pickTime by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, modifier = Modifier.weight(1f), color = Moun.ink)
        FieldBox(onClick = { pickDate = true }) {
            Text(Format.longDay(value.toLocalDate()), color = Moun.ink, fontSize = 14.sp)
        }
        if (withTime) FieldBox(onClick = { pickTime = true }) {
            // 24-hour form, matching the is24Hour picker below.
            Text(DateTimeFormatter.ofPattern("HH:mm").format(value), color = Moun.ink, fontSize = 14.sp)
        }
    }

    if (pickDate) {
        // The picker counts in UTC midnights, so the day goes in and comes out at UTC.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = value.toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        // On confirm, floorDiv by a day's milliseconds gives the epoch day. For example 86_400_000
        // gives 1970-01-02, and -1 gives 1969-12-31, where plain division would round to
        // 1970-01-01. The time of value is put back on the picked day.
        DatePickerDialog(
            onDismissRequest = { pickDate = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { ms ->
                        onChange(LocalDate.ofEpochDay(Math.floorDiv(ms, 86_400_000L)).atTime(value.toLocalTime()))
                    }
                    pickDate = false
                }) { Text("OK", color = Moun.accent) }
            },
            dismissButton = {
                TextButton(onClick = { pickDate = false }) { Text("Annuler", color = Moun.muted) }
            },
        ) { DatePicker(state) }
    }

    if (pickTime) {
        // The picker starts at the current hour and minute of value.
        val state = rememberTimePickerState(initialHour = value.hour, initialMinute = value.minute, is24Hour = true)
        // withHour and withMinute change only those fields, so the date, seconds and nanoseconds
        // of value carry over into onChange.
        AlertDialog(
            onDismissRequest = { pickTime = false },
            confirmButton = {
                TextButton(onClick = {
                    onChange(value.withHour(state.hour).withMinute(state.minute))
                    pickTime = false
                }) { Text("OK", color = Moun.accent) }
            },
            dismissButton = {
                TextButton(onClick = { pickTime = false }) { Text("Annuler", color = Moun.muted) }
            },
            text = { TimePicker(state) },
        )
    }
}
