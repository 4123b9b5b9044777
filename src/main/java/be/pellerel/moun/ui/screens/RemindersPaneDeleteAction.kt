package be.pellerel.moun.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Ok
import be.pellerel.moun.reminders.Reminder
import be.pellerel.moun.reminders.ReminderList
import be.pellerel.moun.reminders.Reminders
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Retire un rappel depuis sa ligne. Une série demande d'abord (stopping : l'id du rappel), un
// rappel unique part aussitôt ; la liste relue est repassée à Reminders.
internal class RemindersPaneDeleteAction(
    private val reminder: Reminder,
    private val stopping: MutableState<String?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val reminders: MutableState<List<Reminder>>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (reminder.repeatLabel != null) {
            stopping.value = "${reminder.id}"
            return
        }
        scope.launch {
            try {
                Api.json.decodeFromString(Ok.serializer(), Api.sendRaw("api/m/reminders/${reminder.id}", "DELETE", emptyMap()))
                val raw = Api.raw(Api.authorized("api/m/reminders", emptyMap()).get().build())
                reminders.value = Api.json.decodeFromString(ReminderList.serializer(), raw).reminders
                Reminders.apply(context, reminders.value)
                error.value = null
            } catch (e: Exception) {
                error.value = e.message
            }
        }
    }
}
