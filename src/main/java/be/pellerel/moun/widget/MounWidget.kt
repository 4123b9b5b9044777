package be.pellerel.moun.widget

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.graphics.Color
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.HomeData
import be.pellerel.moun.data.Session
import be.pellerel.moun.data.TaskListData
import be.pellerel.moun.data.iso
import be.pellerel.moun.data.localDate
import be.pellerel.moun.recording.Recorder
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// Clé d'horodatage dans les préférences du widget.
val STAMP = longPreferencesKey("stamp")

// Palette du widget.
internal val night = Color(0xFF0B0F14)
internal val ink = Color(0xFFFAF7F2)
internal val muted = Color(0xFFA39A8F)
/**
 * Same value as GOLD in EclipseArt; change both together.
 */
internal val gold = Color(0xFFD4A373)
internal val danger = Color(0xFFF07A7A)

/** Shares the latest day view with the home-screen widget and kicks a redraw. */
object MounWidget {
    private val prefs: SharedPreferences get() = Session.prefsStore
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The last day view stored for the widget, or null if none could be read. */
    fun snapshot(): WidgetSnapshot? = prefs.getString("widget.snapshot", null)
        ?.let { runCatching { Api.json.decodeFromString<WidgetSnapshot>(it) }.getOrNull() }

    /** A sync failure only matters for a few minutes. */
    fun failure(): String? =
        if (System.currentTimeMillis() - prefs.getLong("widget.failureAt", 0) < 5 * 60_000)
            prefs.getString("widget.failure", null) else null

    /** Pulls today's done count and the home digest from the server and writes
     *  a fresh snapshot for the widget. */
    suspend fun refreshFromServer(context: Context) {
        if (Session.token.value == null) return
        // doneToday comes from the list of done tasks.
        runCatching {
            val today = LocalDate.now()
            val tasks = Api.json.decodeFromString<TaskListData>(
                Api.raw(Api.authorized("api/m/tasks", mapOf("filter" to "done")).get().build())
            ).tasks
            prefs.edit()
                .putInt("widget.doneToday", tasks.count { iso(it.doneAt)?.localDate() == today })
                .putString("widget.doneDay", today.toString()).apply()
        }
        // Fetched separately, so a failed done-count call still lets the snapshot update.
        runCatching {
            val home = Api.json.decodeFromString<HomeData>(
                Api.raw(Api.authorized("api/m/home", emptyMap()).get().build())
            )
            write(context, home, null)
        }
    }

    private fun doneToday(): Int {
        val day = prefs.getString("widget.doneDay", null)
        // A count stored on an earlier day reads as 0, so the widget resets after midnight even
        // without a sync.
        return if (day == LocalDate.now().toString()) prefs.getInt("widget.doneToday", 0) else 0
    }

    /** Stores a failure (or clears it while recording is active), then redraws
     *  every home widget. */
    fun refresh(context: Context, error: String? = null) {
        if (error != null)
            prefs.edit().putString("widget.failure", error)
                .putLong("widget.failureAt", System.currentTimeMillis()).apply()
        else if (Recorder.isActive)
            // Without an error and with no active recording, a stored failure is left to expire.
            prefs.edit().remove("widget.failure").apply()
        scope.launch {
            runCatching {
                val manager = GlanceAppWidgetManager(context)
                manager.getGlanceIds(HomeWidget::class.java).forEach { id ->
                    updateAppWidgetState(context, id) { it[STAMP] = System.currentTimeMillis() }
                    HomeWidget().update(context, id)
                }
            }
        }
    }

    /** Builds a snapshot from the home data, stores it and redraws the widget. */
    fun write(context: Context, home: HomeData, assistantName: String?) {
        val today = LocalDate.now()
        val now = Instant.now()
        val next = home.events
            .filter { if (it.allDay) !it.start.localDate().isBefore(today) else it.start.isAfter(now.minusSeconds(15 * 60)) }
            .minByOrNull { it.start }

        val snapshot = WidgetSnapshot(
            nextTitle = next?.title,
            nextStartsAt = next?.startsAt,
            nextAllDay = next?.allDay ?: false,
            tasksToday = home.tasks.count { it.due?.localDate() == today },
            tasksLate = home.tasks.count { it.due?.localDate()?.isBefore(today) == true },
            assistantName = assistantName ?: snapshot()?.assistantName ?: "Giny",
            doneToday = doneToday(),
            doneDay = today.toString(),
        )
        prefs.edit()
            .putString("widget.snapshot", Api.json.encodeToString(WidgetSnapshot.serializer(), snapshot))
            .apply()
        refresh(context)
    }
}
