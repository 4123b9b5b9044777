/*
 * Draws the home-screen widget from three inputs read on each composition: whether the recorder is
 * active, the snapshot returned by `MounWidget.snapshot()`, and the `STAMP` value in the widget's
 * preferences state. `provideGlance` hands composition to `Content`, which picks one of three
 * layouts from the current size bucket. Each layout combines the shared pieces: the eclipse
 * button, the caption, the day summary and the pill buttons. Taps start one of three targets:
 * `RecordTrampoline` with a record kind, `MainActivity` with a quick-note action, or
 * `RecorderService` with a stop-and-send or mark action.
 */
package be.pellerel.moun.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.action.actionStartService
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

import be.pellerel.moun.MainActivity
import be.pellerel.moun.R
import be.pellerel.moun.RecordTrampoline
import be.pellerel.moun.data.Format
import be.pellerel.moun.recording.RecordKind
import be.pellerel.moun.recording.Recorder
import be.pellerel.moun.recording.RecorderService

import java.time.Instant
import java.time.LocalDate

/**
 * Glance widget with three size buckets:
 *  - narrower than MEDIUM → eclipse button + caption
 *  - at least MEDIUM wide but lower than LARGE → eclipse + day summary side by side
 *  - otherwise → eclipse, caption and day summary stacked
 */
class HomeWidget : GlanceAppWidget() {

    /**
     * The widths and heights here are the only thresholds `Content` compares against, so changing
     * one moves the boundary between layouts.
     */
    companion object {
        // Responsive size buckets (width × height in dp)
        private val SMALL = DpSize(110.dp, 110.dp)
        private val MEDIUM = DpSize(250.dp, 110.dp)
        private val LARGE = DpSize(250.dp, 250.dp)
    }

    /**
     * In responsive mode Glance composes the content once for each listed size, and `LocalSize`
     * reports that bucket's size rather than the real pixel size of the widget.
     */
    override val sizeMode: SizeMode.Responsive = SizeMode.Responsive(setOf(SMALL, MEDIUM, LARGE))
    /**
     * Preferences-backed state is what `currentState(STAMP)` reads from; writing that key and
     * updating the widget is what triggers a fresh composition.
     */
    override val stateDefinition = PreferencesGlanceStateDefinition

    /**
     * The whole tree sits inside `GlanceTheme`, but the colours below are passed explicitly
     * through `ColorProvider`.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            GlanceTheme {
                Content(context)
            }
        }
    }

    @Composable
    private fun Content(context: Context) {
        // Under `SizeMode.Responsive` this is always one of `SMALL`, `MEDIUM` or `LARGE`.
        val size = LocalSize.current
        // Reading the stamp ties recomposition to its updates.
        currentState(STAMP)
        val recording = Recorder.isActive
        // A null snapshot is valid: every reader below falls back to zero counts, no next event,
        // or an onboarding message.
        val sn = MounWidget.snapshot()

        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(night)
                .cornerRadius(22.dp)
                .padding(12.dp),
        ) {
            // Width is tested first, then height. `SMALL` (110×110) goes to `Small`. `MEDIUM`
            // (250×110) is not narrower than 250 but is lower than 250, so it goes to `Medium`.
            // `LARGE` (250×250) passes both tests and goes to `Large`.
            when {
                size.width < MEDIUM.width -> Small(context, recording, sn)
                size.height < LARGE.height -> Medium(context, recording, sn)
                else -> Large(context, recording, sn)
            }
        }
    }

    // MARK: size buckets

    @Composable
    private fun Small(context: Context, recording: Boolean, snapshot: WidgetSnapshot?) {
        // The small layout has no day summary, so task counts and the next event are not shown at
        // this size.
        Column(
            modifier = GlanceModifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally,
            ) {
            Eclipse(context, recording, snapshot, size = 92.dp)
            Caption(recording, fontSize = 11f)
        }
    }

    @Composable
    private fun Medium(context: Context, recording: Boolean, snapshot: WidgetSnapshot?) {
            // The eclipse keeps a fixed 112dp while the day column takes all remaining width
            // through `defaultWeight`.
            Row(
                modifier = GlanceModifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Eclipse(context, recording, snapshot, size = 112.dp)
                Spacer(GlanceModifier.width(6.dp))
                Column(
                    modifier = GlanceModifier.defaultWeight().fillMaxHeight(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This layout has no `Caption`, so `compact = true` lets `Day` show the last
                    // failure instead.
                    Day(context, recording, snapshot, compact = true)
                }
            }
    }

    @Composable
    private fun Large(context: Context, recording: Boolean, snapshot: WidgetSnapshot?) {
            Column(
                modifier = GlanceModifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // `Caption` already shows any failure here, which is why `Day` is called with
                // `compact = false` so the failure is not shown twice.
                Eclipse(context, recording, snapshot, size = 150.dp)
                Caption(recording)
                Spacer(GlanceModifier.height(8.dp))
                // The weighted column gets whatever height is left after the eclipse, the caption
                // and the spacer.
                Column(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
                    Day(context, recording, snapshot, compact = false)
                }
            }
    }

    // MARK: pieces

    @Composable
    private fun Eclipse(
        context: Context,
        recording: Boolean,
        snapshot: WidgetSnapshot?,
        size: Dp,
    ) {
        // The button is drawn as a bitmap, at the same 420px for every widget size.
        // Same state signals as the Giny ring: how much of today is done,
        // how urgent the next thing is.
        val bitmap = EclipseArt.render(
            420,
            EclipseArt.progress(
                // As in the day's counts, completions only count when recorded for today.
                snapshot?.takeIf { it.doneDay == LocalDate.now().toString() }?.doneToday ?: 0,
                (snapshot?.tasksToday ?: 0) + (snapshot?.tasksLate ?: 0),
            ),
            when {
                // While recording, the urgency argument is fixed at 2 instead of coming from the
                // next event. The progress above is done over today plus late tasks: for example,
                // 2 done with 3 today and 1 late gives `progress(2, 4)`, and a `doneDay` from
                // another date gives `progress(0, 4)`.
                recording -> 2
                else -> EclipseArt.urgency(snapshot?.nextStartsAt, snapshot?.nextAllDay ?: false)
            },
            recording,
        )
        // The same 420px bitmap is scaled to each bucket's dp size, and the click action flips
        // with the recording state.
        Image(
            provider = ImageProvider(bitmap),
            contentDescription = if (recording) "Arrêter et envoyer" else "Enregistrer une réunion",
            modifier = GlanceModifier.size(size).clickable(recordAction(context, recording)),
        )
    }

    // MARK: action helpers

    /** Eclipse tap: record when idle, stop-and-send when recording. */
    private fun recordAction(context: Context, recording: Boolean): Action =
        if (recording) {
            // Stopping goes straight to the service, with no activity involved, so it can happen
            // from the home screen while recording continues in the background.
            actionStartService(
                Intent(context, RecorderService::class.java)
                    .setAction("moun.record.stopSend"),
            )
        } else {
            // Starting goes through the trampoline activity, which receives the meeting kind as an
            // extra.
            actionStartActivity(recordIntent(context, RecordKind.Meeting))
        }

    @Composable
    private fun Caption(recording: Boolean, fontSize: Float = 12f) {
        // The caption chooses its text in priority order: note recording, meeting recording, last
        // failure, then the idle prompt.
        val failure = MounWidget.failure()
        Text(
            text = when {
                // The note check must come before the general recording case, or notes would be
                // labelled as meetings.
                recording && Recorder.kind.value == RecordKind.Note -> "Note en cours, touche pour envoyer"
                recording -> "Réunion en cours, touche pour envoyer"
                failure != null -> failure
                else -> "Touche pour enregistrer"
            },
            style = TextStyle(
                color = ColorProvider(
                    when {
                        // The `!recording` guard mirrors the text order: while recording the
                        // failure text is hidden, so the danger colour must not apply either.
                        failure != null && !recording -> danger
                        recording -> gold
                        else -> muted
                    },
                ),
                fontSize = fontSize.sp,
            ),
            maxLines = 2,
        )
    }

    @Composable
    private fun Day(
        context: Context,
        recording: Boolean,
        snapshot: WidgetSnapshot?,
        compact: Boolean,
    ) {
        // While recording, the day area becomes a control panel and returns early, skipping the
        // next event, the tasks and the quick actions.
        if (recording) {
            Text(
                text = if (Recorder.kind.value == RecordKind.Note) "Note en cours" else "Réunion en cours",
                style = TextStyle(color = ColorProvider(gold), fontSize = 14.sp, fontWeight = FontWeight.Bold),
            )
            Spacer(GlanceModifier.height(4.dp))
            Text(
                text = "L'écran peut se verrouiller.",
                style = TextStyle(color = ColorProvider(muted), fontSize = 12.sp),
            )
            Spacer(GlanceModifier.height(10.dp))
            Pill(
                label = "Arrêter et envoyer",
                action = recordAction(context, true),
            )
            Spacer(GlanceModifier.height(6.dp))
            // Marking sends its own action to the running service and does not stop the recording.
            Pill(
                label = "Marquer ce moment",
                action = actionStartService(
                    Intent(context, RecorderService::class.java)
                        .setAction("moun.record.mark"),
                ),
            )
            return
        }

        // Next event
        val next = snapshot?.nextTitle
        // `next` can only be non-null when `snapshot` is non-null, so the `!!` below cannot throw.
        if (next != null) {
            Text(
                text = next,
                style = TextStyle(color = ColorProvider(ink), fontSize = 14.sp, fontWeight = FontWeight.Medium),
                maxLines = 2,
            )
            // `nextLabel` can return an empty string, but the line is still laid out.
            Text(
                text = nextLabel(snapshot!!),
                style = TextStyle(color = ColorProvider(gold), fontSize = 12.sp),
                maxLines = 1,
            )
        } else {
            Text(
                text = "Rien de prévu",
                style = TextStyle(color = ColorProvider(muted), fontSize = 13.sp),
            )
        }
        Spacer(GlanceModifier.height(6.dp))
        // The label turns red as soon as at least one task is late.
        Text(
            text = tasksLabel(snapshot),
            style = TextStyle(
                color = ColorProvider(if ((snapshot?.tasksLate ?: 0) > 0) danger else muted),
                fontSize = 11.5.sp,
            ),
            maxLines = 2,
        )
        // The last failure is shown in compact mode only.
        val failure = MounWidget.failure()
        // Shown only in the medium layout, where no caption exists.
        if (failure != null && compact) {
            Text(
                text = failure,
                style = TextStyle(color = ColorProvider(danger), fontSize = 11.sp),
                maxLines = 2,
            )
        }
        // The gap before the quick actions is 8dp in compact mode and 12dp otherwise.
        Spacer(GlanceModifier.height(if (compact) 8.dp else 12.dp))
        // Two quick actions, side by side.
        Row(GlanceModifier.fillMaxWidth()) {
            // Both boxes use the same weight, so the two pills split the row's width evenly.
            Box(modifier = GlanceModifier.defaultWeight()) {
                Pill(
                    label = "Vocal",
                    action = actionStartActivity(recordIntent(context, RecordKind.Note)),
                    icon = R.drawable.ic_widget_mic,
                )
            }
            Spacer(GlanceModifier.width(6.dp))
            Box(modifier = GlanceModifier.defaultWeight()) {
                // Writing opens the main activity with the quick-note action instead of going
                // through the recording trampoline.
                Pill(
                    label = "Écrire",
                    action = actionStartActivity(
                        Intent(context, MainActivity::class.java)
                            .setAction("be.pellerel.moun.QUICK_NOTE"),
                    ),
                    icon = R.drawable.ic_widget_note,
                )
            }
        }
    }

    @Composable
    private fun Pill(label: String, action: Action, icon: Int? = null) {
        // With a height of 30dp and a corner radius of 15dp, the ends are fully rounded; the whole
        // row is the tap target.
        Row(
            modifier = GlanceModifier
                .fillMaxWidth()
                .height(30.dp)
                .cornerRadius(15.dp)
                .background(gold.copy(alpha = 0.18f))
                .padding(horizontal = 10.dp)
                .clickable(action),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 6dp spacer is added only with an icon, so icon-less pills start their text right
            // at the padding.
            if (icon != null) {
                Image(
                    provider = ImageProvider(icon),
                    contentDescription = null,
                    modifier = GlanceModifier.size(13.dp),
                )
                Spacer(GlanceModifier.width(6.dp))
            }
            Text(
                text = label,
                style = TextStyle(
                    color = ColorProvider(ink),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                ),
                maxLines = 1,
            )
        }
    }

    // MARK: helpers

    private fun recordIntent(context: Context, kind: RecordKind) =
        Intent(context, RecordTrampoline::class.java)
            .putExtra("kind", kind.raw)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_NO_HISTORY,
            )

    /**
     * Without a snapshot it returns an onboarding message instead of counts.
     */
    private fun tasksLabel(s: WidgetSnapshot?): String {
        if (s == null) return "Ouvre Giny une fois pour remplir le widget."
        val parts = buildList {
            // Only non-zero counts are added. For example, 1 today, 2 late and 3 done for today
            // give "1 tâche aujourd'hui · 2 en retard · 3 faites".
            if (s.tasksToday > 0) add("${s.tasksToday} tâche${if (s.tasksToday > 1) "s" else ""} aujourd'hui")
            if (s.tasksLate > 0) add("${s.tasksLate} en retard")
            // Completions only count when they were recorded for today.
            if (s.doneToday > 0 && s.doneDay == LocalDate.now().toString())
                // A positive done count from an earlier `doneDay` is dropped, matching the
                // progress given to the eclipse.
                add("${s.doneToday} faite${if (s.doneToday > 1) "s" else ""}")
        }
        // When every count is zero or stale, the fallback text is returned instead of an empty
        // string.
        return if (parts.isEmpty()) "Aucune tâche aujourd'hui" else parts.joinToString(" · ")
    }

    private fun nextLabel(s: WidgetSnapshot): String {
        // A missing start time yields an empty label.
        val iso = s.nextStartsAt ?: return ""
        // The start must parse as an ISO-8601 instant; any parse failure is caught and also yields
        // an empty label.
        val date = runCatching { Instant.parse(iso) }.getOrNull() ?: return ""
        // Only the first character is uppercased; the rest of the formatted day is kept as
        // `Format.day` returns it.
        val day = Format.day(date).replaceFirstChar { it.uppercase() }
        // All-day events show only the day; timed events append the formatted time after a comma.
        return if (s.nextAllDay) day else "$day, ${Format.time(date)}"
    }
}
