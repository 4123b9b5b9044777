/*
 * Renders a reminder as one muted line of date, time and body, with smaller text and tighter
 * padding than the full row; index picks the reminder from items.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.data.Format
import be.pellerel.moun.data.iso
import be.pellerel.moun.reminders.Reminder
import be.pellerel.moun.ui.theme.Moun

private class RemindersPaneItemContentText(
    private val items: List<Reminder>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val r = items[index]
        val t =
            iso(r.fireAt)
        // When iso gives null, the date is dropped and the line starts with the separator, for
        // example " · body".
        val text =
            (
                if (t != null) {
                    "${Format.day(t)} à ${Format.time(t)}"
                } else {
                    ""
                }
            ) +
                " · ${r.body}"
        Text(text, Modifier.padding(horizontal = 0.dp, vertical = 6.dp), color = Moun.muted, fontSize = 13.sp)
    }
}
