package be.pellerel.moun.ui.screens

import be.pellerel.moun.data.AgendaData
import be.pellerel.moun.data.AgendaEvent
import be.pellerel.moun.data.AgendaTask
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Ok
import be.pellerel.moun.data.localDate
import be.pellerel.moun.data.zone
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow

/** État de l'agenda : événements, tâches, erreur et indicateur de chargement. */
class AgendaStore {
    val events = MutableStateFlow<List<AgendaEvent>>(emptyList())
    val tasks = MutableStateFlow<List<AgendaTask>>(emptyList())
    val error = MutableStateFlow<String?>(null)
    val loading = MutableStateFlow(false)
    private var loaded: Pair<LocalDate, LocalDate>? = null

    /** Charge (ou élargit) la fenêtre affichée ; ne recharge pas si déjà couverte, sauf si forcé. */
    suspend fun ensure(from: LocalDate, to: LocalDate, force: Boolean = false) {
        val l = loaded
        if (!force && l != null && !l.first.isAfter(from) && !l.second.isBefore(to)) return
        // The new window spans both the request and any window already loaded, padded 7 days
        // before and 14 after. For example, asking Mar 10–20 with nothing loaded fetches Mar 3–Apr
        // 3. A window already loaded too far away to fit within 60 days is dropped.
        val keep = l != null && !maxOf(to, l.second).plusDays(14).isAfter(minOf(from, l.first).minusDays(7).plusDays(60))
        val f = (if (l != null && keep) minOf(from, l.first) else from).minusDays(7)
        val t = (if (l != null && keep) maxOf(to, l.second) else to).plusDays(14)
        // Garde-fou : jamais plus de 60 jours d'un coup.
        val t60 = minOf(t, f.plusDays(60))
        loading.value = true
        try {
            val request = Api.authorized(
                "api/m/agenda",
                mapOf("from" to f.atStartOfDay(zone).toInstant().toString(),
                    "to" to t60.atStartOfDay(zone).toInstant().toString()),
            ).get().build()
            val resp = Api.json.decodeFromString(AgendaData.serializer(), Api.raw(request))
            events.value = resp.events
            tasks.value = resp.tasks
            // Set only on success, so a failed fetch is retried by the next call.
            loaded = f to t60
            error.value = null
        } catch (e: Exception) {
            error.value = e.message
        }
        loading.value = false
    }

    suspend fun reload() {
        val l = loaded ?: return
        loaded = null
        // Strips the 7- and 14-day margins so that ensure adds them back.
        ensure(l.first.plusDays(7), l.second.minusDays(14), force = true)
    }

    fun eventsOn(day: LocalDate, all: List<AgendaEvent> = events.value): List<AgendaEvent> {
        val ds = day.atStartOfDay(zone).toInstant()
        val de = day.plusDays(1).atStartOfDay(zone).toInstant()
        // Half-open overlap, so an event ending exactly at midnight does not show on the next day.
        return all.filter { it.start < de && it.end > ds }
            .sortedWith(compareBy({ if (it.allDay) 0 else 1 }, { it.start }))
    }

    fun tasksOn(day: LocalDate, all: List<AgendaTask> = tasks.value): List<AgendaTask> =
        all.filter { it.due?.localDate() == day }

    suspend fun setDone(task: AgendaTask, done: Boolean) {
        tasks.value = tasks.value.map { if (it.id == task.id) it.copy(status = if (done) "done" else "open") else it }
        // On failure the task's earlier status comes back and the error shows.
        runCatching {
            Api.json.decodeFromString(
                Ok.serializer(),
                Api.sendRaw("api/m/tasks/${task.id}", "PATCH", mapOf("done" to done)),
            )
        }.onFailure { e ->
            tasks.value = tasks.value.map { if (it.id == task.id) it.copy(status = task.status) else it }
            error.value = e.message
        }
    }
}
