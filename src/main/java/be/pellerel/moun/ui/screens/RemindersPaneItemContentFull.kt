/*
 * Draws one reminder row for a lazy list, with a repeat or bell icon, the body over a subtitle,
 * and a delete button. The row reads the reminder at the given index of items. It passes the
 * shared stopping, reminders and error states, with the coroutine scope and context, to the delete
 * action it creates.
 */
package be.pellerel.moun.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.data.Format
import be.pellerel.moun.data.iso
import be.pellerel.moun.reminders.Reminder
import be.pellerel.moun.ui.components.GhostIconButton
import be.pellerel.moun.ui.theme.Moun
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the composable item-content function type, so an instance can be handed to a list
 * wherever (LazyItemScope, Int) -> Unit content is expected.
 */
private class RemindersPaneItemContentFull(
    private val items: List<Reminder>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val stopping: MutableState<String?>,
    private val reminders: MutableState<List<Reminder>>,
    private val error: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // index must fall inside items, or the list get throws IndexOutOfBoundsException.
        val r = items[index]
        // fire is nullable; a null result leaves the date part of the subtitle empty instead of
        // failing.
        val fire =
            iso(r.fireAt)
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative, so its content description is null.
            Icon(
                if (r.repeatLabel != null) Icons.Outlined.Repeat else Icons.Outlined.NotificationsNone,
                null,
                modifier = Modifier.size(20.dp),
                tint = Moun.muted,
            )
            // weight(1f) gives the text column the width left after the icon and button, which
            // pushes the button to the row's end.
            Column(Modifier.weight(1f)) {
                Text(r.body, color = Moun.ink)
                // subtitle: for a recurring reminder, lead with the repeat and "next …"; a
                // one-off just shows the date and time it fires on.
                val when_ =
                    if (fire != null) "${Format.day(fire)} à ${Format.time(fire)}" else ""
                // listOfNotNull drops the absent label of a one-off, so with label R the subtitle
                // is R · prochain followed by the lowercased when_. Without a label it is when_
                // alone, which is empty if fire was null.
                val sub =
                    listOfNotNull(
                        r.repeatLabel,
                        if (r.repeatLabel != null) {
                            "prochain ${when_.lowercase()}"
                        } else {
                            when_
                        },
                    ).joinToString(" · ")
                Text(sub, color = Moun.muted, fontSize = 12.5.sp)
            }
            // repeatLabel alone decides between "Arrêter" and "Annuler".
            val isRepeating =
                r.repeatLabel != null
            GhostIconButton(
                Icons.Outlined.Delete,
                if (isRepeating) "Arrêter" else "Annuler",
                remember(r, coroutineScope, context) {
                    // remember rebuilds the action only when r, coroutineScope or context changes;
                    // otherwise the instance built earlier, with the state holders it captured, is
                    // reused.
                    RemindersPaneDeleteAction(
                        r,
                        stopping,
                        coroutineScope,
                        context,
                        reminders,
                        error,
                    )
                },
            )
        }
    }
}
